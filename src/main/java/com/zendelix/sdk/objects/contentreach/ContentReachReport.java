/*
 * Represents a content reach report as an immutable object. Its nested builder creates it both in
 * code and when Jackson reads JSON, mapping the "reaches" property to a Reaches value. Id handling
 * comes from the IdObject base class and its BaseBuilder.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * Reporting response for content reach.
 */
@JsonDeserialize(builder = ContentReachReport.Builder.class)
public class ContentReachReport extends IdObject implements Validatable {

	private final Reaches mReaches;

	/**
	 * The reaches, meaning the number of impressions per category.
	 */
	public Reaches getReaches() {
		return mReaches;
	}

	@Override
	public boolean isValid() {
		// Adds one requirement to the base check: reaches must be present, so a report without a
		// "reaches" value is invalid.
		return super.isValid() && mReaches != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	private ContentReachReport(Builder builder) {
		super(builder);

		mReaches = builder.mReaches;
	}

	/**
	 * Builder for creating {@link ContentReachReport} objects.
	 */
	public final static class Builder extends IdObject.BaseBuilder<Builder, ContentReachReport> {

		private Reaches mReaches;

		public Builder() {
		}

		public Builder(final ContentReachReport contentReachReport) {
			super(contentReachReport);

			// Copies the Reaches reference rather than its contents. Reaches has only private
			// final fields, so neither report can change the shared instance.
			mReaches = contentReachReport.mReaches;
		}

		@JsonProperty("reaches")
		public Builder reaches(Reaches reaches) {
			mReaches = reaches;
			return this;
		}

		@Override
		public ContentReachReport build() {
			return new ContentReachReport(this);
		}

		@Override
		protected Builder self() {
			// Supplies the concrete builder type to the generic base builder, which is
			// parameterized with Builder.
			return this;
		}

	}

}

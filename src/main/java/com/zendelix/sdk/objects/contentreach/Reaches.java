package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The reaches, meaning the number of impressions per category.
 */
@JsonDeserialize(builder = Reaches.Builder.class)
public class Reaches {

	/**
	 * A count is -1 when not available, so 0 means zero impressions were reported.
	 */
	private final long mTeasers;
	private final long mDetails;
	private final long mActions;
	private final long mDownloads;

	/**
	 * The number of teaser impressions, or -1 when not available.
	 */
	public long getTeasers() {
		return mTeasers;
	}

	/**
	 * The number of detail impressions, or -1 when not available.
	 */
	public long getDetails() {
		return mDetails;
	}

	/**
	 * The number of action impressions, or -1 when not available.
	 */
	public long getActions() {
		return mActions;
	}

	/**
	 * The number of download impressions, or -1 when not available.
	 */
	public long getDownloads() {
		return mDownloads;
	}

	private Reaches(Builder builder) {
		// A count missing from the JSON or never set on the builder becomes -1, so the getters
		// never return null.
		mTeasers = builder.mTeasers != null ? builder.mTeasers : -1;
		mDetails = builder.mDetails != null ? builder.mDetails : -1;
		mActions = builder.mActions != null ? builder.mActions : -1;
		mDownloads = builder.mDownloads != null ? builder.mDownloads : -1;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for creating {@link Reaches} objects.
	 */
	public static final class Builder {

		/**
		 * Boxed so that an unset count can be told apart from 0 until build() applies the -1
		 * default.
		 */
		private Long mTeasers;
		private Long mDetails;
		private Long mActions;
		private Long mDownloads;

		public Builder() {
		}

		public Builder(Reaches reaches) {
			// Stored -1 values are copied back as -1, not null, so a rebuilt copy still reports
			// "not available" the same way.
			mTeasers = reaches.mTeasers;
			mDetails = reaches.mDetails;
			mActions = reaches.mActions;
			mDownloads = reaches.mDownloads;
		}

		@JsonProperty("teasers")
		public Builder teasers(Long teasers) {
			mTeasers = teasers;
			return this;
		}

		@JsonProperty("details")
		public Builder details(Long details) {
			mDetails = details;
			return this;
		}

		@JsonProperty("actions")
		public Builder actions(Long actions) {
			mActions = actions;
			return this;
		}

		@JsonProperty("downloads")
		public Builder downloads(Long downloads) {
			mDownloads = downloads;
			return this;
		}

		public Reaches build() {
			return new Reaches(this);
		}
	}

}

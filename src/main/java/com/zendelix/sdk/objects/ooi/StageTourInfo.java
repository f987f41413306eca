/*
 * Immutable value for one stage within a grouped tour. It is built either by hand through Builder
 * or by Jackson, which is pointed at Builder and maps the JSON keys partOf, stage and allStages
 * onto its setters. The private constructor takes every value from a builder. newBuilder seeds a
 * fresh builder from an existing instance, so a changed copy can be made without touching the
 * original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Extra information for tour cluster based stages
 */
@JsonDeserialize(builder = StageTourInfo.Builder.class)
public class StageTourInfo implements Validatable {

	private final IdObject mPartOf;
	private final int mStage;
	private final List<IdObject> mAllStages;

	/**
	 * Stage container which is used to group stages which belong to the same stage tour
	 */
	public IdObject partOf() {
		return mPartOf;
	}

	/**
	 * Stage number
	 */
	public int getStage() {
		return mStage;
	}

	/**
	 * All stages as reference list
	 */
	public List<IdObject> getAllStages() {
		return mAllStages;
	}

	@Override
	public boolean isValid() {
		// Only the group reference decides validity, so a stage number left at its default 0 or an
		// absent stage list still passes.
		return mPartOf != null && mPartOf.isValid();
	}

	private StageTourInfo(Builder builder) {
		this.mPartOf = builder.mPartOf;
		this.mStage = builder.mStage;
		this.mAllStages = CollectionUtils.safeCopy(builder.mAllStages);
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private IdObject mPartOf;
		/**
		 * Stays 0 unless stage() is called, because primitive int fields default to zero.
		 */
		private int mStage;
		private List<IdObject> mAllStages;

		public Builder() {
		}

		public Builder(StageTourInfo instance) {
			this.mPartOf = instance.mPartOf;
			this.mStage = instance.mStage;
			this.mAllStages = CollectionUtils.safeCopy(instance.mAllStages);
		}

		@JsonProperty("partOf")
		public Builder partOf(IdObject partOf) {
			this.mPartOf = partOf;
			return this;
		}

		@JsonProperty("stage")
		public Builder stage(int stage) {
			this.mStage = stage;
			return this;
		}

		@JsonProperty("allStages")
		public Builder allStages(List<IdObject> allStages) {
			this.mAllStages = allStages;
			return this;
		}

		public StageTourInfo build() {
			return new StageTourInfo(this);
		}

	}

}

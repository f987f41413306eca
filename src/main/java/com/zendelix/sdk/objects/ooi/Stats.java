/*
 * Immutable set of eight aggregate counts, filled either through Builder or by Jackson
 * deserialization. Jackson is directed at Builder and binds each JSON key of the same name to its
 * setter. No count is validated, so negative values pass through unchanged, and the class does not
 * implement Validatable. newBuilder copies every count of an existing instance into a new builder,
 * so a modified Stats can be derived while the original stays as it was.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Aggregated communities stats
 */
@JsonDeserialize(builder = Stats.Builder.class)
public class Stats {

	/**
	 * Each count field is final and set once from the builder, so an instance cannot change after
	 * build().
	 */
	private final int mPublishedCommentsCount;
	private final int mPublishedToursCount;
	private final int mPublishedListsCount;
	private final int mPublishedConditionsCount;
	private final int mPublishedPoisCount;
	private final int mPublishedHutsCount;
	private final int mPublishedLodgingsCount;
	private final int mActiveAuthorsCount;

	/**
	 * Total number of published comments
	 */
	public int getPublishedCommentsCount() {
		return mPublishedCommentsCount;
	}

	/**
	 * Total number of published tours
	 */
	public int getPublishedToursCount() {
		return mPublishedToursCount;
	}

	/**
	 * Total number of published lists
	 */
	public int getPublishedListsCount() {
		return mPublishedListsCount;
	}

	/**
	 * Total number of published conditions
	 */
	public int getPublishedConditionsCount() {
		return mPublishedConditionsCount;
	}

	/**
	 * Total number of published POIs
	 */
	public int getPublishedPoisCount() {
		return mPublishedPoisCount;
	}

	/**
	 * Total number of published huts
	 */
	public int getPublishedHutsCount() {
		return mPublishedHutsCount;
	}

	/**
	 * Total number of published lodgings
	 */
	public int getPublishedLodgingsCount() {
		return mPublishedLodgingsCount;
	}

	/**
	 * Number of (active) authors
	 */
	public int getActiveAuthorsCount() {
		return mActiveAuthorsCount;
	}

	/**
	 * Copies all eight counts one by one. A new field added to Stats must also be added to the
	 * Builder fields, to the copying Builder constructor and to a setter, or it will silently stay
	 * 0.
	 */
	private Stats(Builder builder) {
		this.mPublishedCommentsCount = builder.mPublishedCommentsCount;
		this.mPublishedToursCount = builder.mPublishedToursCount;
		this.mPublishedListsCount = builder.mPublishedListsCount;
		this.mPublishedConditionsCount = builder.mPublishedConditionsCount;
		this.mPublishedPoisCount = builder.mPublishedPoisCount;
		this.mPublishedHutsCount = builder.mPublishedHutsCount;
		this.mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
		this.mActiveAuthorsCount = builder.mActiveAuthorsCount;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		/**
		 * Builder fields start at 0, so any count absent from the JSON or never set reaches Stats
		 * as 0 rather than as a missing value.
		 */
		private int mPublishedCommentsCount;
		private int mPublishedToursCount;
		private int mPublishedListsCount;
		private int mPublishedConditionsCount;
		private int mPublishedPoisCount;
		private int mPublishedHutsCount;
		private int mPublishedLodgingsCount;
		private int mActiveAuthorsCount;

		public Builder() {
		}

		/**
		 * Seeds all eight fields from the instance. The statement order differs from the field
		 * order, but each field is still assigned exactly once.
		 */
		public Builder(Stats instance) {
			this.mPublishedCommentsCount = instance.mPublishedCommentsCount;
			this.mPublishedToursCount = instance.mPublishedToursCount;
			this.mPublishedListsCount = instance.mPublishedListsCount;
			this.mPublishedPoisCount = instance.mPublishedPoisCount;
			this.mPublishedConditionsCount = instance.mPublishedConditionsCount;
			this.mPublishedHutsCount = instance.mPublishedHutsCount;
			this.mPublishedLodgingsCount = instance.mPublishedLodgingsCount;
			this.mActiveAuthorsCount = instance.mActiveAuthorsCount;
		}

		/**
		 * Setter names and their JsonProperty keys match the field names, and each setter returns
		 * this so calls can be chained before build().
		 */
		@JsonProperty("publishedCommentsCount")
		public Builder publishedCommentsCount(int publishedCommentsCount) {
			this.mPublishedCommentsCount = publishedCommentsCount;
			return this;
		}

		@JsonProperty("publishedToursCount")
		public Builder publishedToursCount(int publishedToursCount) {
			this.mPublishedToursCount = publishedToursCount;
			return this;
		}

		@JsonProperty("publishedListsCount")
		public Builder publishedListsCount(int publishedListsCount) {
			this.mPublishedListsCount = publishedListsCount;
			return this;
		}

		@JsonProperty("publishedConditionsCount")
		public Builder publishedConditionsCount(int publishedConditionsCount) {
			this.mPublishedConditionsCount = publishedConditionsCount;
			return this;
		}

		@JsonProperty("publishedPoisCount")
		public Builder publishedPoisCount(int publishedPoisCount) {
			this.mPublishedPoisCount = publishedPoisCount;
			return this;
		}

		@JsonProperty("publishedHutsCount")
		public Builder publishedHutsCount(int publishedHutsCount) {
			this.mPublishedHutsCount = publishedHutsCount;
			return this;
		}

		@JsonProperty("publishedLodgingsCount")
		public Builder publishedLodgingsCount(int publishedLodgingsCount) {
			this.mPublishedLodgingsCount = publishedLodgingsCount;
			return this;
		}

		@JsonProperty("activeAuthorsCount")
		public Builder activeAuthorsCount(int activeAuthorsCount) {
			this.mActiveAuthorsCount = activeAuthorsCount;
			return this;
		}

		/**
		 * Each call creates a new Stats from the builder's current values, so one builder can
		 * produce several instances.
		 */
		public Stats build() {
			return new Stats(this);
		}

	}

}

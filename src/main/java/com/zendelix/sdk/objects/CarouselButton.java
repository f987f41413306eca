package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson deserializes this type through Builder. A button has no validity check of its own.
 */
@JsonDeserialize(builder = CarouselButton.Builder.class)
public class CarouselButton {

	private final String mButtonText;
	private final boolean mIsHighlighted;
	private final CarouselSubscription mSubscription;

	public String getButtonText() {
		return mButtonText;
	}

	/**
	 * The annotation keeps the JSON key as "isHighlighted". Without it the boolean getter would be
	 * serialized as "highlighted".
	 */
	@JsonProperty("isHighlighted")
	public boolean isHighlighted() {
		return mIsHighlighted;
	}

	public CarouselSubscription getSubscription() {
		return mSubscription;
	}

	/**
	 * The subscription is shared with the builder, not copied.
	 */
	private CarouselButton(Builder builder) {
		this.mButtonText = builder.mButtonText;
		this.mIsHighlighted = builder.mIsHighlighted;
		this.mSubscription = builder.mSubscription;
	}

	/**
	 * <p>builder.</p>
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselButton.Builder} object
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.CarouselButton.Builder} instance with the values of this object.
	 * This is useful for creating a new object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselButton.Builder} object
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * <p>Builder class.</p>
	 */
	public static final class Builder {

		private String mButtonText;
		/**
		 * This defaults to false when the JSON omits "isHighlighted".
		 */
		private boolean mIsHighlighted;
		private CarouselSubscription mSubscription;

		public Builder() {
		}
		
		/**
		 * Every field is copied as a reference. The subscription object is shared with the source
		 * button.
		 */
		public Builder(CarouselButton carouselButton) {
			this.mButtonText = carouselButton.mButtonText;
			this.mIsHighlighted = carouselButton.mIsHighlighted;
			this.mSubscription = carouselButton.mSubscription;
		}

		/**
		 * <p>buttonText.</p>
		 *
		 * @param buttonText a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselButton.Builder} object
		 */
		@JsonProperty("buttonText")
		private Builder buttonText(String buttonText) {
			this.mButtonText = buttonText;
			return this;
		}

		/**
		 * <p>isHighlighted.</p>
		 *
		 * @param isHighlighted a boolean
		 * @return a {@link com.zendelix.sdk.objects.CarouselButton.Builder} object
		 */
		@JsonProperty("isHighlighted")
		private Builder isHighlighted(boolean isHighlighted) {
			this.mIsHighlighted = isHighlighted;
			return this;
		}

		/**
		 * <p>subscription.</p>
		 *
		 * @param subscription a {@link com.zendelix.sdk.objects.CarouselSubscription} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselButton.Builder} object
		 */
		@JsonProperty("subscription")
		private Builder subscription(CarouselSubscription subscription) {
			this.mSubscription = subscription;
			return this;
		}

		/**
		 * <p>build.</p>
		 *
		 * @return a {@link com.zendelix.sdk.objects.CarouselButton} object
		 */
		public CarouselButton build() {
			return new CarouselButton(this);
		}

	}
}

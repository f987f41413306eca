package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson creates this type through Builder, using the builder's private JsonProperty setters.
 */
@JsonDeserialize(builder = CarouselSubscription.Builder.class)
public class CarouselSubscription implements Validatable {

	private final String mTitle;
	private final String mId;
	private final String mPaymentText;

	/**
	 * <p>Getter for the field <code>title</code>.</p>
	 *
	 * @return the <code>title</code>
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * <p>Getter for the field <code>id</code>.</p>
	 *
	 * @return the <code>id</code>
	 */
	public String getId() {
		return mId;
	}

	/**
	 * <p>Getter for the field <code>paymentText</code>.</p>
	 *
	 * @return the <code>paymentText</code>
	 */
	public String getPaymentText() {
		return mPaymentText;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid() {
		// A subscription is valid only when it has an id. The title and payment text are optional.
		return mId != null;
	}

	private CarouselSubscription(Builder builder) {
		this.mTitle = builder.mTitle;
		this.mId = builder.mId;
		this.mPaymentText = builder.mPaymentText;
	}

	/**
	 * Unlike the other types, this is an instance method, so it needs an existing object before it
	 * can return a new empty Builder.
	 */
	public Builder builder() {
		return new Builder();
	}

	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.CarouselSubscription.Builder} instance with the values of this object.
	 * This is useful for creating a new object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselSubscription.Builder} object
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * <p>Builder class.</p>
	 */
	public static final class Builder {

		private String mTitle;
		private String mId;
		private String mPaymentText;

		public Builder() {
		}

		/**
		 * Copies all three string fields so that the copy can be changed without affecting the
		 * source.
		 */
		public Builder(CarouselSubscription subscription) {
			mTitle = subscription.mTitle;
			mId = subscription.mId;
			mPaymentText = subscription.mPaymentText;
		}

		/**
		 * <p>title.</p>
		 *
		 * @param title a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselSubscription.Builder} object
		 */
		@JsonProperty("title")
		private Builder title(String title) {
			this.mTitle = title;
			return this;
		}

		/**
		 * <p>id.</p>
		 *
		 * @param id a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselSubscription.Builder} object
		 */
		@JsonProperty("id")
		private Builder id(String id) {
			this.mId = id;
			return this;
		}

		/**
		 * <p>paymentText.</p>
		 *
		 * @param paymentText a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselSubscription.Builder} object
		 */
		@JsonProperty("paymentText")
		private Builder paymentText(String paymentText) {
			this.mPaymentText = paymentText;
			return this;
		}

		/**
		 * <p>build.</p>
		 *
		 * @return a {@link com.zendelix.sdk.objects.CarouselSubscription} object
		 */
		public CarouselSubscription build() {
			// The only public path to set fields is newBuilder() from an existing object, because
			// the setters are private.
			return new CarouselSubscription(this);
		}

	}

}

/*
 * Immutable record of a user's paid content subscription, assembled through Builder either
 * directly or by Jackson. Jackson uses the JsonProperty keys on the builder setters and on the
 * Platform and Status constants. Dates, ids and place names stay as plain strings and are never
 * parsed. The private constructor replaces a missing platform or status with the UNKNOWN constant,
 * so the getters for those two never return null. isValid then decides whether the required text
 * fields are present, and newBuilder carries all values back into a builder for making altered
 * copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A bought content subscription for a user
 */
@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription implements Validatable {

	/**
	 * Each field is final and assigned once in the constructor, so none can be reassigned after
	 * build().
	 */
	private final String mOrderId;
	private final String mPayedContentId;
	private final String mPayedContentTitle;
	private final String mPaymentDate;
	private final String mNextBillingDate;
	private final String mForeignKey;
	private final String mBuyPlace;
	private final String mBuyPlaceDisplayName;
	private final Platform mPlatform;
	private final Status mStatus;
	private final PriceInfo mPriceInfo;

	public String getOrderId() {
		return mOrderId;
	}

	/**
	 * The id of the payed content
	 */
	public String getPayedContentId() {
		return mPayedContentId;
	}

	/**
	 * The title of the payed content
	 */
	public String getPayedContentTitle() {
		return mPayedContentTitle;
	}

	/**
	 * The date and time of the first payment
	 */
	public String getPaymentDate() {
		return mPaymentDate;
	}

	/**
	 * The next billing date
	 */
	public String getNextBillingDate() {
		return mNextBillingDate;
	}

	/**
	 * A foreign key of the order
	 */
	public String getForeignKey() {
		return mForeignKey;
	}

	/**
	 * The place where the subscription was made
	 */
	public String getBuyPlace() {
		return mBuyPlace;
	}

	/**
	 * The optional display name of the place where the subscription was made
	 */
	public String getBuyPlaceDisplayName() {
		return mBuyPlaceDisplayName;
	}

	/**
	 * Platform for this subscription, {@link Platform#UNKNOWN} if not set
	 */
	public Platform getPlatform() {
		return mPlatform;
	}

	/**
	 * Status of this subscription, {@link Status#UNKNOWN} if not set
	 */
	public Status getStatus() {
		return mStatus;
	}

	/**
	 * Price info
	 */
	public PriceInfo getPriceInfo() {
		return mPriceInfo;
	}

	/**
	 * Each constant is bound to its JSON string by JsonProperty, and mRawValue holds the same
	 * string for use in code.
	 */
	public enum Platform {
		@JsonProperty("unknown")
		UNKNOWN("unknown"),
		@JsonProperty("braintree")
		BRAIN_TREE("braintree"),
		@JsonProperty("appleStore")
		APPLE_STORE("appleStore"),
		@JsonProperty("googlePlayBilling")
		GOOGLE_PLAY_BILLING("googlePlayBilling"),
		@JsonProperty("voucher")
		VOUCHER("voucher");

		public final String mRawValue;

		Platform(String rawValue) {
			this.mRawValue = rawValue;
		}
	}

	/**
	 * Status strings are read and written through the JsonProperty names, so the JSON value
	 * cancelled becomes CANCELLED.
	 */
	public enum Status {
		@JsonProperty("unknown")
		UNKNOWN("unknown"),
		@JsonProperty("active")
		ACTIVE("active"),
		@JsonProperty("cancelled")
		CANCELLED("cancelled"),
		@JsonProperty("terminated")
		TERMINATED("terminated");

		public final String mRawValue;

		Status(String rawValue) {
			this.mRawValue = rawValue;
		}
	}

	@Override
	public boolean isValid() {
		// Six of the string fields are required, while foreignKey, buyPlaceDisplayName and
		// priceInfo may be null. Platform and status cannot be null here because the constructor
		// has already defaulted them.
		return mOrderId != null && mPayedContentId != null && mPayedContentTitle != null && mPaymentDate != null && mNextBillingDate != null && mBuyPlace != null;
	}

	private Subscription(Builder builder) {
		this.mOrderId = builder.mOrderId;
		this.mPayedContentId = builder.mPayedContentId;
		this.mPayedContentTitle = builder.mPayedContentTitle;
		this.mPaymentDate = builder.mPaymentDate;
		this.mNextBillingDate = builder.mNextBillingDate;
		this.mForeignKey = builder.mForeignKey;
		this.mBuyPlace = builder.mBuyPlace;
		this.mBuyPlaceDisplayName = builder.mBuyPlaceDisplayName;
		// A null platform from the builder, for instance when the JSON has no platform key,
		// becomes UNKNOWN.
		this.mPlatform = builder.mPlatform != null ? builder.mPlatform : Platform.UNKNOWN;
		// Status is defaulted the same way, so callers can compare against Status constants
		// without a null check.
		this.mStatus = builder.mStatus != null ? builder.mStatus : Status.UNKNOWN;
		this.mPriceInfo = builder.mPriceInfo;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mOrderId;
		private String mPayedContentId;
		private String mPayedContentTitle;
		private String mPaymentDate;
		private String mNextBillingDate;
		private String mForeignKey;
		private String mBuyPlace;
		private String mBuyPlaceDisplayName;
		/**
		 * May remain null in the builder, because the null is only replaced when build() runs the
		 * constructor.
		 */
		private Platform mPlatform;
		private Status mStatus;
		private PriceInfo mPriceInfo;

		public Builder() {
		}

		/**
		 * Copies the instance field by field. Platform and status arrive already defaulted, so a
		 * copy built from here never holds null for them.
		 */
		public Builder(Subscription instance) {
			this.mOrderId = instance.mOrderId;
			this.mPayedContentId = instance.mPayedContentId;
			this.mPayedContentTitle = instance.mPayedContentTitle;
			this.mPaymentDate = instance.mPaymentDate;
			this.mNextBillingDate = instance.mNextBillingDate;
			this.mForeignKey = instance.mForeignKey;
			this.mBuyPlace = instance.mBuyPlace;
			this.mBuyPlaceDisplayName = instance.mBuyPlaceDisplayName;
			this.mPlatform = instance.mPlatform;
			this.mStatus = instance.mStatus;
			this.mPriceInfo = instance.mPriceInfo;
		}

		/**
		 * Each setter stores its argument without checks and returns this for chaining. Required
		 * fields are checked only later by isValid, not by build().
		 */
		@JsonProperty("orderId")
		public Builder orderId(String orderId) {
			this.mOrderId = orderId;
			return this;
		}

		@JsonProperty("payedContentId")
		public Builder payedContentId(String payedContentId) {
			this.mPayedContentId = payedContentId;
			return this;
		}

		@JsonProperty("payedContentTitle")
		public Builder payedContentTitle(String payedContentTitle) {
			this.mPayedContentTitle = payedContentTitle;
			return this;
		}

		@JsonProperty("paymentDate")
		public Builder paymentDate(String paymentDate) {
			this.mPaymentDate = paymentDate;
			return this;
		}

		@JsonProperty("nextBillingDate")
		public Builder nextBillingDate(String nextBillingDate) {
			this.mNextBillingDate = nextBillingDate;
			return this;
		}

		@JsonProperty("foreignKey")
		public Builder foreignKey(String foreignKey) {
			this.mForeignKey = foreignKey;
			return this;
		}

		@JsonProperty("buyPlace")
		public Builder buyPlace(String buyPlace) {
			this.mBuyPlace = buyPlace;
			return this;
		}

		@JsonProperty("buyPlaceDisplayName")
		public Builder buyPlaceDisplayName(String buyPlaceDisplayName) {
			this.mBuyPlaceDisplayName = buyPlaceDisplayName;
			return this;
		}

		@JsonProperty("platform")
		public Builder platform(Platform platform) {
			this.mPlatform = platform;
			return this;
		}

		@JsonProperty("status")
		public Builder status(Status status) {
			this.mStatus = status;
			return this;
		}

		@JsonProperty("priceInfo")
		public Builder priceInfo(PriceInfo priceInfo) {
			this.mPriceInfo = priceInfo;
			return this;
		}

		/**
		 * build() performs no checks, so an incomplete Subscription is detected only by calling
		 * isValid on the result.
		 */
		public Subscription build() {
			return new Subscription(this);
		}

	}

}

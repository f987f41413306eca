package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Jackson builds this footer through Builder, and its setters are public so callers can build one
 * too.
 */
@JsonDeserialize(builder = CarouselFooter.Builder.class)
public class CarouselFooter {

	private final String mSubscriptionTermsTitle;
	private final String mSubscriptionTermsText;
	/**
	 * This list holds the copy made at construction. No null or empty check is done on it, and no
	 * validity check exists for the footer.
	 */
	private final List<CarouselFooterLinks> mFooterLinks;

	/**
	 * <p>Getter for the field <code>subscriptionTermsTitle</code>.</p>
	 *
	 * @return the <code>subscriptionTermsTitle</code>
	 */
	public String getSubscriptionTermsTitle() {
		return mSubscriptionTermsTitle;
	}

	/**
	 * <p>Getter for the field <code>subscriptionTermsText</code>.</p>
	 *
	 * @return the <code>subscriptionTermsText</code>
	 */
	public String getSubscriptionTermsText() {
		return mSubscriptionTermsText;
	}

	/**
	 * <p>Getter for the field <code>footerLinks</code>.</p>
	 *
	 * @return the <code>footerLinks</code>
	 */
	public List<CarouselFooterLinks> getFooterLinks() {
		// The stored list is returned as it is, with no further copy.
		return mFooterLinks;
	}

	private CarouselFooter(Builder builder) {
		this.mSubscriptionTermsTitle = builder.mSubscriptionTermsTitle;
		this.mSubscriptionTermsText = builder.mSubscriptionTermsText;
		// The link list is copied by CollectionUtils.safeCopy, so later edits to the builder's
		// list are not seen here.
		this.mFooterLinks = CollectionUtils.safeCopy(builder.mFooterLinks);
	}

	/**
	 * <p>builder.</p>
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselFooter.Builder} object
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.CarouselFooter.Builder} instance with the values of this object.
	 * This is useful for creating a new object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselFooter.Builder} object
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * <p>Builder class.</p>
	 */
	public static final class Builder {

		private String mSubscriptionTermsTitle;
		private String mSubscriptionTermsText;
		private List<CarouselFooterLinks> mFooterLinks;

		public Builder() {
		}
		
		/**
		 * The links list is copied again so that the builder and the source footer never share one
		 * list.
		 */
		public Builder(CarouselFooter carouselFooter) {
			this.mSubscriptionTermsTitle = carouselFooter.mSubscriptionTermsTitle;
			this.mSubscriptionTermsText = carouselFooter.mSubscriptionTermsText;
			this.mFooterLinks = CollectionUtils.safeCopy(carouselFooter.mFooterLinks);
		}

		/**
		 * <p>subscriptionTermsTitle.</p>
		 *
		 * @param subscriptionTermsTitle a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooter.Builder} object
		 */
		@JsonProperty("subscriptionTermsTitle")
		public Builder subscriptionTermsTitle(String subscriptionTermsTitle) {
			this.mSubscriptionTermsTitle = subscriptionTermsTitle;
			return this;
		}

		/**
		 * <p>subscriptionTermsText.</p>
		 *
		 * @param subscriptionTermsText a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooter.Builder} object
		 */
		@JsonProperty("subscriptionTermsText")
		public Builder subscriptionTermsText(String subscriptionTermsText) {
			this.mSubscriptionTermsText = subscriptionTermsText;
			return this;
		}

		/**
		 * <p>footerLinks.</p>
		 *
		 * @param footerLinks a {@link java.util.List} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooter.Builder} object
		 */
		@JsonProperty("footerLinks")
		public Builder footerLinks(List<CarouselFooterLinks> footerLinks) {
			this.mFooterLinks = footerLinks;
			return this;
		}

		/**
		 * <p>build.</p>
		 *
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooter} object
		 */
		public CarouselFooter build() {
			// Each build() makes a new footer with its own copy of the links, so one builder can
			// produce several independent footers.
			return new CarouselFooter(this);
		}

	}
}

package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A footer link with its display text.
 */
@JsonDeserialize(builder = CarouselFooterLinks.Builder.class)
public class CarouselFooterLinks implements Validatable {

	/**
	 * The link text may be null. Only mLink is needed for validity.
	 */
	private final String mLinkText;
	private final String mLink;

	/**
	 * <p>Getter for the field <code>linkText</code>.</p>
	 *
	 * @return the <code>linkText</code>
	 */

	public String getLinkText() {
		return mLinkText;
	}

	/**
	 * <p>Getter for the field <code>link</code>.</p>
	 *
	 * @return the <code>link</code>
	 */
	public String getLink() {
		return mLink;
	}

	private CarouselFooterLinks(Builder builder) {
		this.mLinkText = builder.mLinkText;
		this.mLink = builder.mLink;
	}

	/**
	 * <p>builder.</p>
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselFooterLinks.Builder} object
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.CarouselFooterLinks.Builder} instance with the values of this object.
	 * This is useful for creating a new object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.CarouselFooterLinks.Builder} object
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid() {
		// A link counts as valid only when the link value is non-null, so an empty string still
		// passes. The link text is not checked.
		return mLink != null;
	}

	/**
	 * <p>Builder class.</p>
	 */
	public static final class Builder {

		private String mLinkText;
		private String mLink;

		public Builder() {
		}

		/**
		 * Both fields are immutable strings, so copying the references is enough.
		 */
		public Builder(CarouselFooterLinks footerLinks) {
			this.mLinkText = footerLinks.mLinkText;
			this.mLink = footerLinks.mLink;
		}

		/**
		 * <p>linkText.</p>
		 *
		 * @param linkText a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooterLinks.Builder} object
		 */
		@JsonProperty("linkText")
		public Builder linkText(String linkText) {
			this.mLinkText = linkText;
			return this;
		}

		/**
		 * <p>link.</p>
		 *
		 * @param link a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooterLinks.Builder} object
		 */
		@JsonProperty("link")
		public Builder link(String link) {
			// The value is stored as given. Nothing is checked here; validity is judged only by
			// isValid() on the built object.
			this.mLink = link;
			return this;
		}

		/**
		 * <p>build.</p>
		 *
		 * @return a {@link com.zendelix.sdk.objects.CarouselFooterLinks} object
		 */
		public CarouselFooterLinks build() {
			// Building does not check isValid(). Callers must check it themselves.
			return new CarouselFooterLinks(this);
		}

	}
}

package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Jackson builds this type only through Builder; the builder setters are private and are reached
 * by Jackson through their JsonProperty names.
 */
@JsonDeserialize(builder = Carousel.Builder.class)
public class Carousel implements ApiResponse<Carousel>, Validatable {
	
	/**
	 * Each constant is mapped from the matching JSON string, and mRawValue holds that same string
	 * for use outside Jackson.
	 */
	public enum CarouselType {
		@JsonProperty("PAYWALL") PAYWALL("PAYWALL");
		
		public final String mRawValue;
		
		CarouselType(String rawValue) {
			mRawValue = rawValue;
		}
		
	}
	
	private final CarouselType mCarouselType;
	private final String mTitle;
	private final List<KnowledgePage> mPanels;
	private final List<CarouselButton> mButtons;
	private final CarouselFooter mFooter;
	
	/**
	 * <p>Getter for the field <code>title</code>.</p>
	 *
	 * @return the <code>title</code>
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * <p>Getter for the field <code>panels</code>.</p>
	 *
	 * @return the <code>panels</code>
	 */
	public List<KnowledgePage> getPanels() {
		return mPanels;
	}
	
	/**
	 * <p>Getter for the field <code>buttons</code>.</p>
	 *
	 * @return the <code>buttons</code>
	 */
	public List<CarouselButton> getButtons() {
		return mButtons;
	}
	
	/**
	 * <p>Getter for the field <code>footer</code>.</p>
	 *
	 * @return the <code>footer</code>
	 */
	public CarouselFooter getFooter() {
		return mFooter;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isValid() {
		// A carousel needs at least one panel and at least one button to be valid. A null or empty
		// list for either one fails, while the title, type and footer are not checked.
		return (mPanels != null && mPanels.size() > 0) && (mButtons != null && mButtons.size() > 0);
	}
	
	/** {@inheritDoc} */
	@Override
	public List<Carousel> get() {
		// Wraps this single object so that it can be returned as an ApiResponse list.
		return CollectionUtils.wrap(this);
	}
	
	private Carousel(Builder builder) {
		this.mCarouselType = builder.mCarouselType;
		this.mTitle = builder.mTitle;
		// The lists are copied through CollectionUtils.safeCopy, so changes made later to the
		// builder's lists do not reach the built object.
		this.mPanels = CollectionUtils.safeCopy(builder.mPanels);
		this.mButtons = CollectionUtils.safeCopy(builder.mButtons);
		this.mFooter = builder.mFooter;
	}
	
	/**
	 * <p>builder.</p>
	 *
	 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
	 */
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Returns a pre-initialised {@link com.zendelix.sdk.objects.Carousel.Builder} instance with the values of this object.
	 * This is useful for creating a new object based on an existing one.
	 *
	 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
	 */
	public Builder newBuilder() {
		return new Builder(this);
	}
	
	/**
	 * <p>Builder class.</p>
	 */
	public static final class Builder {
		
		private CarouselType mCarouselType;
		private String mTitle;
		private List<KnowledgePage> mPanels;
		private List<CarouselButton> mButtons;
		private CarouselFooter mFooter;
		
		public Builder() {
		}
		
		/**
		 * Copies the lists again so that editing this builder does not change the source carousel.
		 */
		public Builder(Carousel carousel) {
			this.mCarouselType = carousel.mCarouselType;
			this.mTitle = carousel.mTitle;
			this.mPanels = CollectionUtils.safeCopy(carousel.mPanels);
			this.mButtons = CollectionUtils.safeCopy(carousel.mButtons);
			this.mFooter = carousel.mFooter;
		}
		
		/**
		 * <p>carousalType.</p>
		 *
		 * @param carousalType a {@link com.zendelix.sdk.objects.Carousel.CarouselType} object
		 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
		 */
		@JsonProperty("carouselType")
		private Builder carousalType(CarouselType carousalType) {
			this.mCarouselType = carousalType;
			return this;
		}
		
		/**
		 * <p>title.</p>
		 *
		 * @param title a {@link java.lang.String} object
		 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
		 */
		@JsonProperty("title")
		private Builder title(String title) {
			this.mTitle = title;
			return this;
		}
		
		/**
		 * <p>panels.</p>
		 *
		 * @param panels a {@link java.util.List} object
		 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
		 */
		@JsonProperty("panels")
		private Builder panels(List<KnowledgePage> panels) {
			this.mPanels = panels;
			return this;
		}
		
		/**
		 * <p>buttons.</p>
		 *
		 * @param buttons a {@link java.util.List} object
		 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
		 */
		@JsonProperty("buttons")
		private Builder buttons(List<CarouselButton> buttons) {
			this.mButtons = buttons;
			return this;
		}
		
		/**
		 * <p>footer.</p>
		 *
		 * @param footer a {@link com.zendelix.sdk.objects.CarouselFooter} object
		 * @return a {@link com.zendelix.sdk.objects.Carousel.Builder} object
		 */
		@JsonProperty("footer")
		private Builder footer(CarouselFooter footer) {
			this.mFooter = footer;
			return this;
		}
		
		/**
		 * <p>build.</p>
		 *
		 * @return a {@link com.zendelix.sdk.objects.Carousel} object
		 */
		private Carousel build() {
			// This is private, so only Jackson (through the builder annotation) or code in this
			// class can finish a build.
			return new Carousel(this);
		}
		
	}
	
}

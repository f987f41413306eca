package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * <p>Basic builder properties for OOI snippet classes.</p>
 * <p>As every OOI type can look differently, every type has its own builder. However, this
 * interface defines the properties that can be found in every OOI. They can be set up now
 * and then later with {@link #build()} it will return an instance specific for the OOI type.</p>
 *
 * @see OoiSnippet
 */
public interface OoiSnippetBuilder<T extends OoiSnippetBuilder<T, V>, V extends OoiSnippet> {

    /**
     * Set {@link OoiSnippet#getTitle()}.
     */
    T title(String title);

    /**
     * Set {@link OoiSnippet#getCategory()}.
     */
    T category(Category category);

    /**
     * Set {@link OoiSnippet#getPoint()}.
     */
    T point(ApiLocation point);

    /**
     * Set {@link OoiSnippet#getMeta()}.
     */
    T meta(Meta meta);

    /**
     * Set {@link OoiSnippet#getPrimaryImage()}.
     */
    T primaryImage(IdObject primaryImage);

    /**
     * Set {@link OoiSnippet#getPrimaryRegion()}.
     */
    T primaryRegion(RelatedRegion primaryRegion);

    /**
     * Set {@link OoiSnippet#getCommunityInfo()}.
     */
    T communityInfo(CommunityInfo communityInfo);

    /**
     * Set {@link OoiSnippet#getI18n()}.
     */
    T i18n(I18n i18n);

    /**
     * Set {@link IdObject#getId()}.
     */
    T id(String id);

    /**
     * Assembles and returns an object of class {@link V}
     * from internally stored properties.
     */
    V build();
}

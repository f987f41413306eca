package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * <p>Represents an OOI snippet. This is the base for all types that have a snippet
 * in the server response.</p>
 * <p>While this is only an interface, the base implementation {@link Ooi} already implements all the
 * getters you need to access the object's properties directly.</p>
 */
@JsonSubTypes({
    // Each name must equal the raw value of the matching OoiType entry, because Jackson reads the
    // same "type" property to choose the subclass. "other" is not listed here, so OtherSnippet is
    // resolved only where OoiSnippetMixin is applied. Adding a snippet type means updating this
    // list, OoiSnippetMixin, OoiType and OoiSnippetAction together.
    @JsonSubTypes.Type(value = TourSnippet.class, name = "tour"),
    @JsonSubTypes.Type(value = TrackSnippet.class, name = "track"),
    @JsonSubTypes.Type(value = PoiSnippet.class, name = "poi"),
    @JsonSubTypes.Type(value = GastronomySnippet.class, name = "gastro"),
    @JsonSubTypes.Type(value = WebcamSnippet.class, name = "webcam"),
    @JsonSubTypes.Type(value = RegionSnippet.class, name = "region"),
    @JsonSubTypes.Type(value = AvalancheReportSnippet.class, name = "avalancheReport"),
    @JsonSubTypes.Type(value = CommentSnippet.class, name = "comment"),
    @JsonSubTypes.Type(value = ConditionSnippet.class, name = "condition"),
    @JsonSubTypes.Type(value = EventSnippet.class, name = "event"),
    @JsonSubTypes.Type(value = LodgingSnippet.class, name = "lodging"),
    @JsonSubTypes.Type(value = OfferSnippet.class, name = "offer"),
    @JsonSubTypes.Type(value = StorySnippet.class, name = "story"),
    @JsonSubTypes.Type(value = SkiResortSnippet.class, name = "skiresort"),
    @JsonSubTypes.Type(value = LiteratureSnippet.class, name = "literature"),
    @JsonSubTypes.Type(value = BasketSnippet.class, name = "list"),
    @JsonSubTypes.Type(value = HutSnippet.class, name = "hut"),
    @JsonSubTypes.Type(value = UserSnippet.class, name = "user"),
    @JsonSubTypes.Type(value = OrganizationSnippet.class, name = "organisation"),
    @JsonSubTypes.Type(value = GuideSnippet.class, name = "guide"),
    @JsonSubTypes.Type(value = LandingPageSnippet.class, name = "landingpage"),
    @JsonSubTypes.Type(value = KnowledgePageSnippet.class, name = "knowledgepage"),
    @JsonSubTypes.Type(value = CustomPageSnippet.class, name = "custompage"),
    @JsonSubTypes.Type(value = FacilitySnippet.class, name = "facility"),
    @JsonSubTypes.Type(value = TaskSnippet.class, name = "task"),
    @JsonSubTypes.Type(value = ImageSnippet.class, name = "image"),
    @JsonSubTypes.Type(value = DocumentSnippet.class, name = "document"),
    @JsonSubTypes.Type(value = AccessibilityReportSnippet.class, name = "accessibilityReport"),
    @JsonSubTypes.Type(value = ChallengeSnippet.class, name = "challenge"),
    @JsonSubTypes.Type(value = SocialGroupSnippet.class, name = "socialgroup"),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    defaultImpl = NoClass.class,
    visible = true,
    property = "type")
public interface OoiSnippet extends Identifiable, Validatable {

    /**
     * Type of the object.
     */
    OoiType getType();

    /**
     * Default title.
     */
    String getTitle();

    /**
     * The object's category.
     */
    Category getCategory();

    /**
     * The object's location.
     */
    ApiLocation getPoint();

    /**
     * The object's meta data.
     */
    Meta getMeta();

    /**
     * The object's primary image.
     */
    IdObject getPrimaryImage();

    /**
     * The object's primary region.
     */
    RelatedRegion getPrimaryRegion();

    /**
     * CommunityInfo data.
     */
    CommunityInfo getCommunityInfo();

    /**
     * I18n data.
     */
    I18n getI18n();

    /**
     * Apply an {@link OoiSnippetAction} to this instance.
     */
    void apply(OoiSnippetAction action);

    /**
     * Returns a snippet builder.
     */
    OoiSnippetBuilder<?, ? extends OoiSnippet> newBuilder();
}

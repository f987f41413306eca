/*
 * Carries no members, only Jackson annotations that choose a concrete snippet class from the JSON
 * "type" property, and has an effect only on a type it is attached to as a mixin.
 * EXISTING_PROPERTY means the name is read from the object's own "type" field rather than from a
 * wrapper, and visible = true keeps that field available to the chosen class's builder, whose
 * type() setter receives it as well. Its list is the same as the one on OoiSnippet except for the
 * added "other" entry, which maps to OtherSnippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * Mixin class for different objects of interest.
 *
 * @see OoiSnippet
 */
@JsonSubTypes({
    // Each name must equal the matching OoiType JSON name, since the same "type" value is used
    // both to pick the class here and to deserialize into the builder's OoiType field; "list", for
    // example, selects BasketSnippet and becomes OoiType.BASKET.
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
    @JsonSubTypes.Type(value = OtherSnippet.class, name = "other"),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    defaultImpl = NoClass.class,
    visible = true,
    property = "type")
public class OoiSnippetMixin {

}

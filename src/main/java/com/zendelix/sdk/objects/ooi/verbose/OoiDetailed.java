/*
 * Declares the full, detailed form of an ooi, which extends the snippet form with images,
 * coordinates, texts and a winter flag, and ties it to Jackson's polymorphic reading. When JSON is
 * read as OoiDetailed, the value of the existing "type" property picks the concrete class from the
 * subtype table, and that class's own builder then fills it. Code that needs per-type behaviour
 * passes an OoiDetailedAction to apply. A builder from newBuilder copies an instance so it can be
 * changed.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * Detailed representation of an ooi. The concrete type is resolved from the "type" property.
 */
@JsonSubTypes({
                // Type ids do not always match class names: "gastro" maps to Gastronomy, "list" to
                // Basket and "organisation" to Organization. A new subtype needs its id added here
                // exactly as the JSON spells it. With EXISTING_PROPERTY the id comes from the
                // type's own "type" property, and visible=true also hands that property on to the
                // builder.
                @JsonSubTypes.Type(value = Tour.class, name = "tour"),
                @JsonSubTypes.Type(value = Track.class, name = "track"),
                @JsonSubTypes.Type(value = Poi.class, name = "poi"),
                @JsonSubTypes.Type(value = Gastronomy.class, name = "gastro"),
                @JsonSubTypes.Type(value = Webcam.class, name = "webcam"),
                @JsonSubTypes.Type(value = Region.class, name = "region"),
                @JsonSubTypes.Type(value = AvalancheReport.class, name = "avalancheReport"),
                @JsonSubTypes.Type(value = Comment.class, name = "comment"),
                @JsonSubTypes.Type(value = Condition.class, name = "condition"),
                @JsonSubTypes.Type(value = Event.class, name = "event"),
                @JsonSubTypes.Type(value = Lodging.class, name = "lodging"),
                @JsonSubTypes.Type(value = Offer.class, name = "offer"),
                @JsonSubTypes.Type(value = Story.class, name = "story"),
                @JsonSubTypes.Type(value = SkiResort.class, name = "skiresort"),
                @JsonSubTypes.Type(value = Literature.class, name = "literature"),
                @JsonSubTypes.Type(value = Basket.class, name = "list"),
                @JsonSubTypes.Type(value = Hut.class, name = "hut"),
                @JsonSubTypes.Type(value = User.class, name = "user"),
                @JsonSubTypes.Type(value = Organization.class, name = "organisation"),
                @JsonSubTypes.Type(value = Guide.class, name = "guide"),
                @JsonSubTypes.Type(value = LandingPage.class, name = "landingpage"),
                @JsonSubTypes.Type(value = KnowledgePage.class, name = "knowledgepage"),
                @JsonSubTypes.Type(value = CustomPage.class, name = "custompage"),
                @JsonSubTypes.Type(value = Facility.class, name = "facility"),
                @JsonSubTypes.Type(value = Task.class, name = "task"),
                @JsonSubTypes.Type(value = Image.class, name = "image"),
                @JsonSubTypes.Type(value = Document.class, name = "document"),
                @JsonSubTypes.Type(value = AccessibilityReport.class, name = "accessibilityReport"),
                @JsonSubTypes.Type(value = Challenge.class, name = "challenge"),
                @JsonSubTypes.Type(value = SocialGroup.class, name = "socialgroup")
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = NoClass.class, visible = true)
public interface OoiDetailed extends OoiSnippet {

    List<Image> getImages();

    List<CoordinatesItem> getCoordinates();

    Texts getTexts();

    // The explicit name makes the JSON key "isWinter" rather than "winter", the bean name Jackson
    // would otherwise derive from an is-getter.
    @JsonProperty("isWinter")
    boolean isWinter();

    // Implementations call action.handle(this), so the overload for the concrete class runs. This
    // lets callers branch on type without instanceof checks.
    void apply(OoiDetailedAction action);

    // Covariant override: the result is a detailed builder, so setters for images, texts,
    // coordinates and isWinter are available on it. In the shown classes the builder is seeded
    // from this object.
    @Override
    OoiDetailedBuilder<?, ? extends OoiDetailed> newBuilder();

    // Excluded from JSON, so serializing a detailed ooi does not also write its snippet form.
    @JsonIgnore
    OoiSnippet asSnippet();

}

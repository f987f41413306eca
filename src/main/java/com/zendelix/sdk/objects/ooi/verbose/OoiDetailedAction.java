/*
 * Visitor with one handle overload per concrete detailed ooi class. Each class's apply passes
 * itself, and the compiler picks the overload that matches its own type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * Adding a new detailed subtype requires a new overload here. Every implementation of this
 * interface must then implement that overload.
 */
public interface OoiDetailedAction {

    void handle(AccessibilityReport object);

    void handle(AvalancheReport object);

    void handle(Basket object);

    void handle(Challenge object);

    void handle(Comment object);

    void handle(Condition object);

    void handle(CustomPage object);

    void handle(Document object);

    void handle(Event object);

    void handle(Facility object);

    void handle(Gastronomy object);

    void handle(Guide object);

    void handle(Hut object);

    void handle(Image object);

    void handle(KnowledgePage object);

    void handle(LandingPage object);

    void handle(Literature object);

    void handle(Lodging object);

    void handle(Offer object);

    void handle(Organization object);

    void handle(Poi object);

    void handle(Region object);

    void handle(SkiResort object);

    void handle(SocialGroup object);

    void handle(Story object);

    void handle(Task object);

    void handle(Tour object);

    void handle(Track object);

    void handle(User object);

    void handle(Webcam object);
}

/*
 * A visitor over snippet kinds, with one handle overload for each snippet class plus a general
 * fallback. A snippet's apply(action) calls action.handle(this), and Java picks the overload from
 * the compile-time type of this, so an OrganizationSnippet reaches handle(OrganizationSnippet)
 * without any cast or instanceof check.
 */
package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Implement {@link #handle(OoiSnippet)} to apply the action
 * to an {@link OoiSnippet}.
 */
public interface OoiSnippetAction {

    void handle(LodgingSnippet lodgingSnippet);

    void handle(WebcamSnippet webcamSnippet);

    void handle(PoiSnippet poiSnippet);

    void handle(RegionSnippet regionSnippet);

    void handle(GastronomySnippet gastronomySnippet);

    void handle(AvalancheReportSnippet avalancheReportSnippet);

    void handle(ConditionSnippet conditionSnippet);

    void handle(EventSnippet eventSnippet);

    void handle(LiteratureSnippet literatureSnippet);

    void handle(BasketSnippet basketSnippet);

    void handle(HutSnippet hutSnippet);

    void handle(SkiResortSnippet skiResortSnippet);

    void handle(UserSnippet userSnippet);

    void handle(OrganizationSnippet organizationSnippet);

    void handle(StorySnippet storySnippet);

    void handle(OfferSnippet offerSnippet);

    void handle(TourSnippet tourSnippet);

    void handle(TrackSnippet trackSnippet);

    void handle(CommentSnippet commentSnippet);

    void handle(LandingPageSnippet landingPageSnippet);

    void handle(KnowledgePageSnippet knowledgePageSnippet);

    void handle(CustomPageSnippet customPageSnippet);

    void handle(GuideSnippet guideSnippet);

    void handle(FacilitySnippet facilitySnippet);

    void handle(TaskSnippet taskSnippet);

    void handle(ImageSnippet imageSnippet);

    void handle(DocumentSnippet documentSnippet);

    void handle(AccessibilityReportSnippet accessibilityReportSnippet);

    void handle(ChallengeSnippet challengeSnippet);

    void handle(SocialGroupSnippet socialGroupSnippet);

    /**
     * Taken by snippet classes that have no overload of their own; OtherSnippet's apply resolves
     * here because no handle(OtherSnippet) exists.
     */
    void handle(OoiSnippet ooiSnippet);

}

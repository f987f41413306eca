/*
 * Declares how OOIs are fetched by id, with one method for each mix of OOI type, verbose or
 * snippet form, a single id or an id list, and with or without CachingOptions. Single-id methods
 * return a BaseRequest of one object and list methods a PageableRequest, so callers get a request
 * object instead of the loaded value. The related and availability properties reach the modules
 * for related OOIs and availabilities. The nested DataSource has one generic load whose parameters
 * (ids, DisplayOption, OoiType?, Class<T>, CachingOptions?) cover every choice the typed methods
 * fix in their names, and it returns a BaseRequest of a list even for one id. A new OOI type needs
 * four methods in each half of the interface.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam

/**
 * Loads OOIs, verbose or as snippets, by their ids. A configured [DataSource] is asked first.
 */
public interface ContentsModule : BaseModule {

    /**
     * The module for the OOIs related to an OOI.
     */
    public val related: ContentsRelatedModule

    /**
     * The module for the availabilities of an OOI.
     */
    public val availability: ContentsAvailabilityModule

    /**
     * Tours open a four-method pattern that each OOI type below repeats: verbose by one id,
     * snippet by one id, verbose by an id list, then snippet by an id list. The verbose form
     * returns the type from the verbose package and the snippet form the matching type from the
     * snippet package.
     */
    public fun loadTour(id: String): BaseRequest<Tour>

    /**
     * Takes the same id as loadTour, and only the returned form differs: for one id, loadTour
     * gives a BaseRequest<Tour> and this method a BaseRequest<TourSnippet>.
     */
    public fun loadTourSnippet(id: String): BaseRequest<TourSnippet>

    /**
     * Batch loaders return a PageableRequest of the element type, not a BaseRequest of a List, so
     * results for many ids come through the paging request type. This signature leaves open how an
     * empty list or repeated ids are treated.
     */
    public fun loadTours(ids: List<String>): PageableRequest<Tour>

    /**
     * Snippet counterpart of loadTours: it takes the same id list, and its PageableRequest carries
     * TourSnippet elements.
     */
    public fun loadTourSnippets(ids: List<String>): PageableRequest<TourSnippet>

    /**
     * Tracks repeat the tour pattern, with Track from the verbose package and TrackSnippet from
     * the snippet package.
     */
    public fun loadTrack(id: String): BaseRequest<Track>

    public fun loadTrackSnippet(id: String): BaseRequest<TrackSnippet>

    public fun loadTracks(ids: List<String>): PageableRequest<Track>

    public fun loadTrackSnippets(ids: List<String>): PageableRequest<TrackSnippet>

    /**
     * Points of interest follow the same four-method pattern, and their types are named Poi and
     * PoiSnippet.
     */
    public fun loadPoi(id: String): BaseRequest<Poi>

    public fun loadPoiSnippet(id: String): BaseRequest<PoiSnippet>

    public fun loadPois(ids: List<String>): PageableRequest<Poi>

    public fun loadPoiSnippets(ids: List<String>): PageableRequest<PoiSnippet>

    public fun loadGastronomy(id: String): BaseRequest<Gastronomy>

    public fun loadGastronomySnippet(id: String): BaseRequest<GastronomySnippet>

    /**
     * The batch name uses the English plural (Gastronomies), so find a type's methods by the type
     * name in the return type, not by adding an "s".
     */
    public fun loadGastronomies(ids: List<String>): PageableRequest<Gastronomy>

    public fun loadGastronomySnippets(ids: List<String>): PageableRequest<GastronomySnippet>

    /**
     * Webcams follow the four-method pattern; the list overloads below return a PageableRequest of
     * Webcam or WebcamSnippet.
     */
    public fun loadWebcam(id: String): BaseRequest<Webcam>

    public fun loadWebcamSnippet(id: String): BaseRequest<WebcamSnippet>

    public fun loadWebcams(ids: List<String>): PageableRequest<Webcam>

    public fun loadWebcamSnippets(ids: List<String>): PageableRequest<WebcamSnippet>

    /**
     * Regions use the same id-based loaders as every other type here; nothing in these signatures
     * treats them differently.
     */
    public fun loadRegion(id: String): BaseRequest<Region>

    public fun loadRegionSnippet(id: String): BaseRequest<RegionSnippet>

    public fun loadRegions(ids: List<String>): PageableRequest<Region>

    public fun loadRegionSnippets(ids: List<String>): PageableRequest<RegionSnippet>

    /**
     * Report types keep the full word Report in every method name, for example
     * loadAvalancheReportSnippets, so the four names differ only in the Snippet and plural parts.
     */
    public fun loadAvalancheReport(id: String): BaseRequest<AvalancheReport>

    public fun loadAvalancheReportSnippet(id: String): BaseRequest<AvalancheReportSnippet>

    public fun loadAvalancheReports(ids: List<String>): PageableRequest<AvalancheReport>

    public fun loadAvalancheReportSnippets(ids: List<String>): PageableRequest<AvalancheReportSnippet>

    /**
     * Accessibility reports mirror the avalanche report methods, with AccessibilityReport and
     * AccessibilityReportSnippet as the result types.
     */
    public fun loadAccessibilityReport(id: String): BaseRequest<AccessibilityReport>

    public fun loadAccessibilityReportSnippet(id: String): BaseRequest<AccessibilityReportSnippet>

    public fun loadAccessibilityReports(ids: List<String>): PageableRequest<AccessibilityReport>

    public fun loadAccessibilityReportSnippets(ids: List<String>): PageableRequest<AccessibilityReportSnippet>

    /**
     * Comments are loaded by id like any other content type; a Comment here is an OOI from the
     * verbose package, not a source comment.
     */
    public fun loadComment(id: String): BaseRequest<Comment>

    public fun loadCommentSnippet(id: String): BaseRequest<CommentSnippet>

    public fun loadComments(ids: List<String>): PageableRequest<Comment>

    public fun loadCommentSnippets(ids: List<String>): PageableRequest<CommentSnippet>

    /**
     * Conditions follow the four-method pattern, with Condition and ConditionSnippet as the
     * verbose and snippet results.
     */
    public fun loadCondition(id: String): BaseRequest<Condition>

    public fun loadConditionSnippet(id: String): BaseRequest<ConditionSnippet>

    public fun loadConditions(ids: List<String>): PageableRequest<Condition>

    public fun loadConditionSnippets(ids: List<String>): PageableRequest<ConditionSnippet>

    /**
     * Events use the same pattern; loadEvent takes one id and loadEvents a list of ids.
     */
    public fun loadEvent(id: String): BaseRequest<Event>

    public fun loadEventSnippet(id: String): BaseRequest<EventSnippet>

    public fun loadEvents(ids: List<String>): PageableRequest<Event>

    public fun loadEventSnippets(ids: List<String>): PageableRequest<EventSnippet>

    /**
     * Lodgings follow the four-method pattern; the list variants below are loadLodgings and
     * loadLodgingSnippets.
     */
    public fun loadLodging(id: String): BaseRequest<Lodging>

    public fun loadLodgingSnippet(id: String): BaseRequest<LodgingSnippet>

    public fun loadLodgings(ids: List<String>): PageableRequest<Lodging>

    public fun loadLodgingSnippets(ids: List<String>): PageableRequest<LodgingSnippet>

    /**
     * Offers follow the four-method pattern, with Offer and OfferSnippet as results.
     */
    public fun loadOffer(id: String): BaseRequest<Offer>

    public fun loadOfferSnippet(id: String): BaseRequest<OfferSnippet>

    public fun loadOffers(ids: List<String>): PageableRequest<Offer>

    public fun loadOfferSnippets(ids: List<String>): PageableRequest<OfferSnippet>

    public fun loadStory(id: String): BaseRequest<Story>

    public fun loadStorySnippet(id: String): BaseRequest<StorySnippet>

    /**
     * Another irregular plural (Stories), so the batch name cannot be built by adding an "s" to
     * the type name.
     */
    public fun loadStories(ids: List<String>): PageableRequest<Story>

    public fun loadStorySnippets(ids: List<String>): PageableRequest<StorySnippet>

    /**
     * Ski resorts follow the four-method pattern; the batch names are loadSkiResorts and
     * loadSkiResortSnippets.
     */
    public fun loadSkiResort(id: String): BaseRequest<SkiResort>

    public fun loadSkiResortSnippet(id: String): BaseRequest<SkiResortSnippet>

    public fun loadSkiResorts(ids: List<String>): PageableRequest<SkiResort>

    public fun loadSkiResortSnippets(ids: List<String>): PageableRequest<SkiResortSnippet>

    /**
     * Single-id verbose loader for literature; the next loader with a list shares its name.
     */
    public fun loadLiterature(id: String): BaseRequest<Literature>

    public fun loadLiteratureSnippet(id: String): BaseRequest<LiteratureSnippet>

    /**
     * Shares the name loadLiterature with the single-id method; the Kotlin or Java compiler picks
     * between them by the argument type. A String selects the BaseRequest version and a
     * List<String> this PageableRequest version, so loadLiterature(listOf("a", "b")) pages over
     * two items while loadLiterature("a") loads one.
     */
    public fun loadLiterature(ids: List<String>): PageableRequest<Literature>

    /**
     * The snippet batch name does take the plural (loadLiteratureSnippets), unlike the verbose
     * batch loader just above.
     */
    public fun loadLiteratureSnippets(ids: List<String>): PageableRequest<LiteratureSnippet>

    /**
     * Baskets follow the four-method pattern. In this half Hut comes right after Basket, but in
     * the caching half it comes after Organization.
     */
    public fun loadBasket(id: String): BaseRequest<Basket>

    public fun loadBasketSnippet(id: String): BaseRequest<BasketSnippet>

    public fun loadBaskets(ids: List<String>): PageableRequest<Basket>

    public fun loadBasketSnippets(ids: List<String>): PageableRequest<BasketSnippet>

    /**
     * Huts are a separate type from Lodging here, with their own Hut and HutSnippet results.
     */
    public fun loadHut(id: String): BaseRequest<Hut>

    public fun loadHutSnippet(id: String): BaseRequest<HutSnippet>

    public fun loadHuts(ids: List<String>): PageableRequest<Hut>

    public fun loadHutSnippets(ids: List<String>): PageableRequest<HutSnippet>

    /**
     * Users are fetched through the same id-based loaders as content, returning User or
     * UserSnippet.
     */
    public fun loadUser(id: String): BaseRequest<User>

    public fun loadUserSnippet(id: String): BaseRequest<UserSnippet>

    public fun loadUsers(ids: List<String>): PageableRequest<User>

    public fun loadUserSnippets(ids: List<String>): PageableRequest<UserSnippet>

    /**
     * Social groups follow the four-method pattern, with SocialGroup and SocialGroupSnippet as
     * results.
     */
    public fun loadSocialGroup(id: String): BaseRequest<SocialGroup>

    public fun loadSocialGroupSnippet(id: String): BaseRequest<SocialGroupSnippet>

    public fun loadSocialGroups(ids: List<String>): PageableRequest<SocialGroup>

    public fun loadSocialGroupSnippets(ids: List<String>): PageableRequest<SocialGroupSnippet>

    /**
     * Organizations follow the four-method pattern; they sit just before Hut in the caching half.
     */
    public fun loadOrganization(id: String): BaseRequest<Organization>

    public fun loadOrganizationSnippet(id: String): BaseRequest<OrganizationSnippet>

    public fun loadOrganizations(ids: List<String>): PageableRequest<Organization>

    public fun loadOrganizationSnippets(ids: List<String>): PageableRequest<OrganizationSnippet>

    /**
     * Guides follow the four-method pattern, with Guide and GuideSnippet as results.
     */
    public fun loadGuide(id: String): BaseRequest<Guide>

    public fun loadGuideSnippet(id: String): BaseRequest<GuideSnippet>

    public fun loadGuides(ids: List<String>): PageableRequest<Guide>

    public fun loadGuideSnippets(ids: List<String>): PageableRequest<GuideSnippet>

    /**
     * Landing, custom and knowledge pages each get their own four methods instead of one shared
     * page loader.
     */
    public fun loadLandingPage(id: String): BaseRequest<LandingPage>

    public fun loadLandingPageSnippet(id: String): BaseRequest<LandingPageSnippet>

    public fun loadLandingPages(ids: List<String>): PageableRequest<LandingPage>

    public fun loadLandingPageSnippets(ids: List<String>): PageableRequest<LandingPageSnippet>

    public fun loadCustomPage(id: String): BaseRequest<CustomPage>

    public fun loadCustomPageSnippet(id: String): BaseRequest<CustomPageSnippet>

    public fun loadCustomPages(ids: List<String>): PageableRequest<CustomPage>

    public fun loadCustomPageSnippets(ids: List<String>): PageableRequest<CustomPageSnippet>

    /**
     * Knowledge pages follow the same pattern, with KnowledgePage and KnowledgePageSnippet as
     * results.
     */
    public fun loadKnowledgePage(id: String): BaseRequest<KnowledgePage>

    public fun loadKnowledgePageSnippet(id: String): BaseRequest<KnowledgePageSnippet>

    public fun loadKnowledgePages(ids: List<String>): PageableRequest<KnowledgePage>

    public fun loadKnowledgePageSnippets(ids: List<String>): PageableRequest<KnowledgePageSnippet>

    public fun loadFacility(id: String): BaseRequest<Facility>

    public fun loadFacilitySnippet(id: String): BaseRequest<FacilitySnippet>

    /**
     * Irregular plural again (Facilities); the snippet batch method keeps the regular form
     * loadFacilitySnippets.
     */
    public fun loadFacilities(ids: List<String>): PageableRequest<Facility>

    public fun loadFacilitySnippets(ids: List<String>): PageableRequest<FacilitySnippet>

    /**
     * Tasks follow the four-method pattern, with Task and TaskSnippet as results.
     */
    public fun loadTask(id: String): BaseRequest<Task>

    public fun loadTaskSnippet(id: String): BaseRequest<TaskSnippet>

    public fun loadTasks(ids: List<String>): PageableRequest<Task>

    public fun loadTaskSnippets(ids: List<String>): PageableRequest<TaskSnippet>

    /**
     * Images are loaded as OOIs by id too, returning Image or ImageSnippet.
     */
    public fun loadImage(id: String): BaseRequest<Image>

    public fun loadImageSnippet(id: String): BaseRequest<ImageSnippet>

    public fun loadImages(ids: List<String>): PageableRequest<Image>

    public fun loadImageSnippets(ids: List<String>): PageableRequest<ImageSnippet>

    /**
     * Documents follow the four-method pattern, with Document and DocumentSnippet as results.
     */
    public fun loadDocument(id: String): BaseRequest<Document>

    public fun loadDocumentSnippet(id: String): BaseRequest<DocumentSnippet>

    public fun loadDocuments(ids: List<String>): PageableRequest<Document>

    public fun loadDocumentSnippets(ids: List<String>): PageableRequest<DocumentSnippet>

    /**
     * Challenges are the last typed group before the untyped OOI loaders.
     */
    public fun loadChallenge(id: String): BaseRequest<Challenge>

    public fun loadChallengeSnippet(id: String): BaseRequest<ChallengeSnippet>

    public fun loadChallenges(ids: List<String>): PageableRequest<Challenge>

    public fun loadChallengeSnippets(ids: List<String>): PageableRequest<ChallengeSnippet>

    /**
     * Untyped loader: the caller fixes no type in the method name, and the result is declared as
     * OoiDetailed instead of a concrete verbose class.
     */
    public fun loadOoi(id: String): BaseRequest<OoiDetailed>

    /**
     * Adds a nullable OoiType. Both this overload and loadOoi(id, cachingOptions) take a nullable
     * second parameter, so loadOoi(id, null) fails to compile with an overload ambiguity. Write
     * type = null in Kotlin or cast to (OoiType) null in Java.
     */
    public fun loadOoi(id: String, type: OoiType?): BaseRequest<OoiDetailed>

    /**
     * Untyped snippet loader, declared to return an OoiSnippet.
     */
    public fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet>

    /**
     * Same two-way ambiguity as loadOoi: a bare null second argument also matches
     * loadOoiSnippet(id, cachingOptions), so name or cast it.
     */
    public fun loadOoiSnippet(id: String, type: OoiType?): BaseRequest<OoiSnippet>

    /**
     * Untyped batch loader; the page elements are declared as OoiDetailed.
     */
    public fun loadOois(ids: List<String>): PageableRequest<OoiDetailed>

    /**
     * A literal null for type is ambiguous with loadOois(ids, cachingOptions), so name the
     * argument or cast it.
     */
    public fun loadOois(ids: List<String>, type: OoiType?): PageableRequest<OoiDetailed>

    /**
     * Untyped snippet batch loader, paging OoiSnippet elements.
     */
    public fun loadOoiSnippets(ids: List<String>): PageableRequest<OoiSnippet>

    /**
     * A literal null for type is ambiguous with loadOoiSnippets(ids, cachingOptions), so name the
     * argument or cast it.
     */
    public fun loadOoiSnippets(ids: List<String>, type: OoiType?): PageableRequest<OoiSnippet>

    /**
     * Each of the 128 methods above has a counterpart in this half with a trailing nullable
     * CachingOptions. Match them by name, not position, because Hut moves from after Basket to
     * after Organization. A change to a plain loader usually needs its caching twin changed too.
     */
    public fun loadTour(id: String, cachingOptions: CachingOptions?): BaseRequest<Tour>

    /**
     * Caching twin of loadTourSnippet; the id and the returned type match the two-argument form's
     * plain counterpart.
     */
    public fun loadTourSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TourSnippet>

    /**
     * Caching twin of loadTours; it still returns a PageableRequest, so the caching options go
     * with a paged request.
     */
    public fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Tour>

    public fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>

    /**
     * Tracks repeat the tour caching quartet in the same order: single, single snippet, list, list
     * snippet.
     */
    public fun loadTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<Track>

    public fun loadTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TrackSnippet>

    public fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Track>

    public fun loadTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet>

    public fun loadPoi(id: String, cachingOptions: CachingOptions?): BaseRequest<Poi>

    public fun loadPoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<PoiSnippet>

    public fun loadPois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Poi>

    public fun loadPoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet>

    /**
     * Gastronomy caching overloads keep the irregular plural loadGastronomies.
     */
    public fun loadGastronomy(id: String, cachingOptions: CachingOptions?): BaseRequest<Gastronomy>

    public fun loadGastronomySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GastronomySnippet>

    public fun loadGastronomies(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Gastronomy>

    public fun loadGastronomySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet>

    public fun loadWebcam(id: String, cachingOptions: CachingOptions?): BaseRequest<Webcam>

    public fun loadWebcamSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WebcamSnippet>

    public fun loadWebcams(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Webcam>

    public fun loadWebcamSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet>

    public fun loadRegion(id: String, cachingOptions: CachingOptions?): BaseRequest<Region>

    public fun loadRegionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<RegionSnippet>

    public fun loadRegions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Region>

    public fun loadRegionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<RegionSnippet>

    /**
     * Report caching overloads follow the same order as in the plain half.
     */
    public fun loadAvalancheReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReport>

    public fun loadAvalancheReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReportSnippet>

    public fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>

    public fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>

    public fun loadAccessibilityReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReport>

    public fun loadAccessibilityReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReportSnippet>

    public fun loadAccessibilityReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReport>

    public fun loadAccessibilityReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReportSnippet>

    /**
     * Comment loaders with caching options, matching loadComment and its siblings above.
     */
    public fun loadComment(id: String, cachingOptions: CachingOptions?): BaseRequest<Comment>

    public fun loadCommentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CommentSnippet>

    public fun loadComments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Comment>

    public fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet>

    public fun loadCondition(id: String, cachingOptions: CachingOptions?): BaseRequest<Condition>

    public fun loadConditionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ConditionSnippet>

    public fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Condition>

    public fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet>

    /**
     * Event loaders with caching options; CachingOptions? is the last parameter here, as in every
     * method of this half.
     */
    public fun loadEvent(id: String, cachingOptions: CachingOptions?): BaseRequest<Event>

    public fun loadEventSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<EventSnippet>

    public fun loadEvents(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Event>

    public fun loadEventSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<EventSnippet>

    public fun loadLodging(id: String, cachingOptions: CachingOptions?): BaseRequest<Lodging>

    public fun loadLodgingSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LodgingSnippet>

    public fun loadLodgings(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Lodging>

    public fun loadLodgingSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet>

    public fun loadOffer(id: String, cachingOptions: CachingOptions?): BaseRequest<Offer>

    public fun loadOfferSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OfferSnippet>

    public fun loadOffers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Offer>

    public fun loadOfferSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet>

    /**
     * The stories twin keeps the plural loadStories.
     */
    public fun loadStory(id: String, cachingOptions: CachingOptions?): BaseRequest<Story>

    public fun loadStorySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<StorySnippet>

    public fun loadStories(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Story>

    public fun loadStorySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<StorySnippet>

    public fun loadSkiResort(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResort>

    public fun loadSkiResortSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResortSnippet>

    public fun loadSkiResorts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResort>

    public fun loadSkiResortSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet>

    /**
     * With caching options, loadLiterature is still split by argument type: a String id selects
     * this BaseRequest overload.
     */
    public fun loadLiterature(id: String, cachingOptions: CachingOptions?): BaseRequest<Literature>

    public fun loadLiteratureSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LiteratureSnippet>

    /**
     * A List<String> selects this PageableRequest overload; with the same name as the single-id
     * method, the first argument's type alone decides.
     */
    public fun loadLiterature(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Literature>

    public fun loadLiteratureSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet>

    /**
     * Basket caching quartet. Unlike the plain half, User comes next, not Hut.
     */
    public fun loadBasket(id: String, cachingOptions: CachingOptions?): BaseRequest<Basket>

    public fun loadBasketSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<BasketSnippet>

    public fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Basket>

    public fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>

    /**
     * User loaders with caching options, matching the plain loadUser group.
     */
    public fun loadUser(id: String, cachingOptions: CachingOptions?): BaseRequest<User>

    public fun loadUserSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<UserSnippet>

    public fun loadUsers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<User>

    public fun loadUserSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<UserSnippet>

    public fun loadSocialGroup(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroup>

    public fun loadSocialGroupSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroupSnippet>

    public fun loadSocialGroups(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroup>

    public fun loadSocialGroupSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet>

    /**
     * Organization caching quartet, placed just before Hut as noted above.
     */
    public fun loadOrganization(id: String, cachingOptions: CachingOptions?): BaseRequest<Organization>

    public fun loadOrganizationSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OrganizationSnippet>

    public fun loadOrganizations(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Organization>

    public fun loadOrganizationSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OrganizationSnippet>

    /**
     * Hut caching quartet, placed here instead of after Basket; its counterparts in the plain half
     * are loadHut, loadHutSnippet, loadHuts and loadHutSnippets.
     */
    public fun loadHut(id: String, cachingOptions: CachingOptions?): BaseRequest<Hut>

    public fun loadHutSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<HutSnippet>

    public fun loadHuts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Hut>

    public fun loadHutSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<HutSnippet>

    /**
     * Guide and page loaders with caching options follow the plain half's order again from here
     * on.
     */
    public fun loadGuide(id: String, cachingOptions: CachingOptions?): BaseRequest<Guide>

    public fun loadGuideSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GuideSnippet>

    public fun loadGuides(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Guide>

    public fun loadGuideSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GuideSnippet>

    public fun loadLandingPage(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPage>

    public fun loadLandingPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPageSnippet>

    public fun loadLandingPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPage>

    public fun loadLandingPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPageSnippet>

    public fun loadCustomPage(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPage>

    public fun loadCustomPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPageSnippet>

    public fun loadCustomPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPage>

    public fun loadCustomPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPageSnippet>

    public fun loadKnowledgePage(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePage>

    public fun loadKnowledgePageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet>

    public fun loadKnowledgePages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePage>

    public fun loadKnowledgePageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePageSnippet>

    public fun loadFacility(id: String, cachingOptions: CachingOptions?): BaseRequest<Facility>

    public fun loadFacilitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<FacilitySnippet>

    /**
     * The facilities twin keeps the irregular plural loadFacilities.
     */
    public fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Facility>

    public fun loadFacilitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet>

    public fun loadTask(id: String, cachingOptions: CachingOptions?): BaseRequest<Task>

    public fun loadTaskSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TaskSnippet>

    public fun loadTasks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Task>

    public fun loadTaskSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet>

    /**
     * Image loaders with caching options, matching loadImage and its siblings in the plain half.
     */
    public fun loadImage(id: String, cachingOptions: CachingOptions?): BaseRequest<Image>

    public fun loadImageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ImageSnippet>

    public fun loadImages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Image>

    public fun loadImageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet>

    public fun loadDocument(id: String, cachingOptions: CachingOptions?): BaseRequest<Document>

    public fun loadDocumentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<DocumentSnippet>

    public fun loadDocuments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Document>

    public fun loadDocumentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<DocumentSnippet>

    /**
     * Challenge caching quartet, the last typed group before the untyped caching loaders.
     */
    public fun loadChallenge(id: String, cachingOptions: CachingOptions?): BaseRequest<Challenge>

    public fun loadChallengeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ChallengeSnippet>

    public fun loadChallenges(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Challenge>

    public fun loadChallengeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    /**
     * Ambiguous with loadOoi(id, type) when the second argument is a bare null, for the same
     * reason given at that overload.
     */
    public fun loadOoi(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    /**
     * The only three-argument loadOoi, so type and cachingOptions can both be passed positionally,
     * even as nulls, without ambiguity.
     */
    public fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    /**
     * Ambiguous with loadOoiSnippet(id, type) for a literal null; name the cachingOptions argument
     * or cast it.
     */
    public fun loadOoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet>

    /**
     * The only three-argument loadOoiSnippet, so two positional nulls resolve here unambiguously.
     */
    public fun loadOoiSnippet(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet>

    /**
     * A literal null here also matches loadOois(ids, type), so name the argument or cast it.
     */
    public fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * The only three-argument loadOois; a positional call with type and cachingOptions binds here
     * without ambiguity.
     */
    public fun loadOois(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * A literal null here also matches loadOoiSnippets(ids, type), so name the argument or cast
     * it.
     */
    public fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * The only three-argument loadOoiSnippets, and the last loader before the nested DataSource,
     * whose single load takes the same type and cachingOptions together with a DisplayOption and
     * the target class.
     */
    public fun loadOoiSnippets(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * Basic data source for the [ContentsModule], asked before the remote one.
     */
    public interface DataSource {

        /**
         * The data source of related OOIs, or null when this source has none.
         */
        public val relatedDataSource: ContentsRelatedModule.DataSource?

        // The default data source is passed in so an implementation can delegate to it; a null
        // result hands the call on to the remote source.
        public fun <T : OoiSnippet> load(
            defaultDataSource: DataSource?,
            ids: List<String>,
            displayOption: DisplayOption,
            type: OoiType?,
            classType: Class<T>,
            cachingOptions: CachingOptions?,
        ): BaseRequest<List<T>>
    }
}

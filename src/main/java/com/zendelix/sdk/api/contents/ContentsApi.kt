/*
 * Loads content objects such as tours, POIs, events and pages from the backend, either as verbose
 * objects or as snippets, and either one at a time or as pageable lists. Every typed loader ends
 * up in the list form of loadIntern. That method first asks the data source set in the
 * configuration, if there is one, and sends only the ids it could not deliver to the inner
 * RemoteDataSource. RemoteDataSource reads the object cache from the caching options when one is
 * present, splits the remaining numeric ids into blocks and issues one contents GET per block. It
 * then merges cached and loaded objects back into the order of the requested ids. List loaders
 * hand RequestFactory both an initial request and a lambda that rebuilds the same load for a
 * subset of ids, and ResponseContentAnswerTypeReference gives Jackson the concrete generic
 * response type for each block.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.availability.ContentsAvailabilityApi
import com.zendelix.sdk.api.contents.related.ContentsRelatedApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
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
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import java.lang.reflect.Type
import okhttp3.Request

/**
 * Each public loader is a thin wrapper. The single-argument overloads forward null caching options
 * to the two-argument forms, and those call loadIntern with a fixed display option, OoiType
 * constant and target class, so changing one content kind means keeping all three arguments
 * consistent across its four methods.
 */
internal class ContentsApi internal constructor(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), ContentsModule {

    /**
     * A single RemoteDataSource per ContentsApi is reused by every load. It is the fallback
     * whenever no configured data source answers, and it is also passed as the first argument to
     * the configured data source's load call.
     */
    private val remoteContentsDataSource = RemoteDataSource()

    /**
     * This is a getter, not a stored value, so it is resolved on every read. If the configuration
     * returns a replacement module for ContentsRelatedModule, that module is used; otherwise a new
     * ContentsRelatedApi is built with the same oa and configuration, so two reads without a
     * replacement give two different instances.
     */
    override val related: ContentsRelatedModule
        get() = configuration.getModuleMock(ContentsRelatedModule::class.java)
            ?: ContentsRelatedApi(oa, configuration)

    /**
     * Works like related: on each read it returns the configured replacement for
     * ContentsAvailabilityModule if present, otherwise a freshly built ContentsAvailabilityApi
     * sharing this API's oa and configuration.
     */
    override val availability: ContentsAvailabilityModule
        get() = configuration.getModuleMock(ContentsAvailabilityModule::class.java)
            ?: ContentsAvailabilityApi(oa, configuration)

    /**
     * The one-argument loaders pass null caching options. In RemoteDataSource.load a null value
     * means no object cache is consulted, and the null is also passed on to createBaseRequest for
     * each backend block.
     */
    override fun loadTour(id: String) = loadTour(id, null)
    override fun loadTourSnippet(id: String) = loadTourSnippet(id, null)
    override fun loadTours(ids: List<String>) = loadTours(ids, null)
    override fun loadTourSnippets(ids: List<String>) = loadTourSnippets(ids, null)

    override fun loadTrack(id: String) = loadTrack(id, null)
    override fun loadTrackSnippet(id: String) = loadTrackSnippet(id, null)
    override fun loadTracks(ids: List<String>) = loadTracks(ids, null)
    override fun loadTrackSnippets(ids: List<String>) = loadTrackSnippets(ids, null)

    override fun loadPoi(id: String) = loadPoi(id, null)
    override fun loadPoiSnippet(id: String) = loadPoiSnippet(id, null)
    override fun loadPois(ids: List<String>) = loadPois(ids, null)
    override fun loadPoiSnippets(ids: List<String>) = loadPoiSnippets(ids, null)

    override fun loadGastronomy(id: String) = loadGastronomy(id, null)
    override fun loadGastronomySnippet(id: String) = loadGastronomySnippet(id, null)
    override fun loadGastronomies(ids: List<String>) = loadGastronomies(ids, null)
    override fun loadGastronomySnippets(ids: List<String>) = loadGastronomySnippets(ids, null)

    override fun loadWebcam(id: String) = loadWebcam(id, null)
    override fun loadWebcamSnippet(id: String) = loadWebcamSnippet(id, null)
    override fun loadWebcams(ids: List<String>) = loadWebcams(ids, null)
    override fun loadWebcamSnippets(ids: List<String>) = loadWebcamSnippets(ids, null)

    override fun loadRegion(id: String) = loadRegion(id, null)
    override fun loadRegionSnippet(id: String) = loadRegionSnippet(id, null)
    override fun loadRegions(ids: List<String>) = loadRegions(ids, null)
    override fun loadRegionSnippets(ids: List<String>) = loadRegionSnippets(ids, null)

    override fun loadAvalancheReport(id: String) = loadAvalancheReport(id, null)
    override fun loadAvalancheReportSnippet(id: String) = loadAvalancheReportSnippet(id, null)
    override fun loadAvalancheReports(ids: List<String>) = loadAvalancheReports(ids, null)
    override fun loadAvalancheReportSnippets(ids: List<String>) =
        loadAvalancheReportSnippets(ids, null)

    override fun loadAccessibilityReport(id: String) = loadAccessibilityReport(id, null)
    override fun loadAccessibilityReportSnippet(id: String) =
        loadAccessibilityReportSnippet(id, null)

    override fun loadAccessibilityReports(ids: List<String>) = loadAccessibilityReports(ids, null)
    override fun loadAccessibilityReportSnippets(ids: List<String>) =
        loadAccessibilityReportSnippets(ids, null)

    override fun loadComment(id: String) = loadComment(id, null)
    override fun loadCommentSnippet(id: String) = loadCommentSnippet(id, null)
    override fun loadComments(ids: List<String>) = loadComments(ids, null)
    override fun loadCommentSnippets(ids: List<String>) = loadCommentSnippets(ids, null)

    override fun loadCondition(id: String) = loadCondition(id, null)
    override fun loadConditionSnippet(id: String) = loadConditionSnippet(id, null)
    override fun loadConditions(ids: List<String>) = loadConditions(ids, null)
    override fun loadConditionSnippets(ids: List<String>) = loadConditionSnippets(ids, null)

    override fun loadEvent(id: String) = loadEvent(id, null)
    override fun loadEventSnippet(id: String) = loadEventSnippet(id, null)
    override fun loadEvents(ids: List<String>) = loadEvents(ids, null)
    override fun loadEventSnippets(ids: List<String>) = loadEventSnippets(ids, null)

    override fun loadLodging(id: String) = loadLodging(id, null)
    override fun loadLodgingSnippet(id: String) = loadLodgingSnippet(id, null)
    override fun loadLodgings(ids: List<String>) = loadLodgings(ids, null)
    override fun loadLodgingSnippets(ids: List<String>) = loadLodgingSnippets(ids, null)

    override fun loadOffer(id: String) = loadOffer(id, null)
    override fun loadOfferSnippet(id: String) = loadOfferSnippet(id, null)
    override fun loadOffers(ids: List<String>) = loadOffers(ids, null)
    override fun loadOfferSnippets(ids: List<String>) = loadOfferSnippets(ids, null)

    override fun loadStory(id: String) = loadStory(id, null)
    override fun loadStorySnippet(id: String) = loadStorySnippet(id, null)
    override fun loadStories(ids: List<String>) = loadStories(ids, null)
    override fun loadStorySnippets(ids: List<String>) = loadStorySnippets(ids, null)

    override fun loadSkiResort(id: String) = loadSkiResort(id, null)
    override fun loadSkiResortSnippet(id: String) = loadSkiResortSnippet(id, null)
    override fun loadSkiResorts(ids: List<String>) = loadSkiResorts(ids, null)
    override fun loadSkiResortSnippets(ids: List<String>) = loadSkiResortSnippets(ids, null)

    override fun loadLiterature(id: String) = loadLiterature(id, null)
    override fun loadLiteratureSnippet(id: String) = loadLiteratureSnippet(id, null)
    /**
     * Literature uses the name loadLiterature for both the single-id and the id-list form instead
     * of a plural name, so Kotlin tells them apart only by the parameter type, String versus
     * List<String>; both signatures must stay distinct for the overloads to resolve.
     */
    override fun loadLiterature(ids: List<String>) = loadLiterature(ids, null)
    override fun loadLiteratureSnippets(ids: List<String>) = loadLiteratureSnippets(ids, null)

    override fun loadBasket(id: String) = loadBasket(id, null)
    override fun loadBasketSnippet(id: String) = loadBasketSnippet(id, null)
    override fun loadBaskets(ids: List<String>) = loadBaskets(ids, null)
    override fun loadBasketSnippets(ids: List<String>) = loadBasketSnippets(ids, null)

    override fun loadHut(id: String) = loadHut(id, null)
    override fun loadHutSnippet(id: String) = loadHutSnippet(id, null)
    override fun loadHuts(ids: List<String>) = loadHuts(ids, null)
    override fun loadHutSnippets(ids: List<String>) = loadHutSnippets(ids, null)

    override fun loadUser(id: String) = loadUser(id, null)
    override fun loadUserSnippet(id: String) = loadUserSnippet(id, null)
    override fun loadUsers(ids: List<String>) = loadUsers(ids, null)
    override fun loadUserSnippets(ids: List<String>) = loadUserSnippets(ids, null)

    override fun loadSocialGroup(id: String) = loadSocialGroup(id, null)
    override fun loadSocialGroupSnippet(id: String) = loadSocialGroupSnippet(id, null)
    override fun loadSocialGroups(ids: List<String>) = loadSocialGroups(ids, null)
    override fun loadSocialGroupSnippets(ids: List<String>) = loadSocialGroupSnippets(ids, null)

    override fun loadOrganization(id: String) = loadOrganization(id, null)
    override fun loadOrganizationSnippet(id: String) = loadOrganizationSnippet(id, null)
    override fun loadOrganizations(ids: List<String>) = loadOrganizations(ids, null)
    override fun loadOrganizationSnippets(ids: List<String>) = loadOrganizationSnippets(ids, null)

    override fun loadGuide(id: String) = loadGuide(id, null)
    override fun loadGuideSnippet(id: String) = loadGuideSnippet(id, null)
    override fun loadGuides(ids: List<String>) = loadGuides(ids, null)
    override fun loadGuideSnippets(ids: List<String>) = loadGuideSnippets(ids, null)

    override fun loadLandingPage(id: String) = loadLandingPage(id, null)
    override fun loadLandingPageSnippet(id: String) = loadLandingPageSnippet(id, null)
    override fun loadLandingPages(ids: List<String>) = loadLandingPages(ids, null)
    override fun loadLandingPageSnippets(ids: List<String>) = loadLandingPageSnippets(ids, null)

    override fun loadCustomPage(id: String) = loadCustomPage(id, null)
    override fun loadCustomPageSnippet(id: String) = loadCustomPageSnippet(id, null)
    override fun loadCustomPages(ids: List<String>) = loadCustomPages(ids, null)
    override fun loadCustomPageSnippets(ids: List<String>) = loadCustomPageSnippets(ids, null)

    override fun loadKnowledgePage(id: String) = loadKnowledgePage(id, null)
    override fun loadKnowledgePageSnippet(id: String) = loadKnowledgePageSnippet(id, null)
    override fun loadKnowledgePages(ids: List<String>) = loadKnowledgePages(ids, null)
    override fun loadKnowledgePageSnippets(ids: List<String>) = loadKnowledgePageSnippets(ids, null)

    override fun loadFacility(id: String) = loadFacility(id, null)
    override fun loadFacilitySnippet(id: String) = loadFacilitySnippet(id, null)
    override fun loadFacilities(ids: List<String>) = loadFacilities(ids, null)
    override fun loadFacilitySnippets(ids: List<String>) = loadFacilitySnippets(ids, null)

    override fun loadTask(id: String) = loadTask(id, null)
    override fun loadTaskSnippet(id: String) = loadTaskSnippet(id, null)
    override fun loadTasks(ids: List<String>) = loadTasks(ids, null)
    override fun loadTaskSnippets(ids: List<String>) = loadTaskSnippets(ids, null)

    override fun loadImage(id: String) = loadImage(id, null)
    override fun loadImageSnippet(id: String) = loadImageSnippet(id, null)
    override fun loadImages(ids: List<String>) = loadImages(ids, null)
    override fun loadImageSnippets(ids: List<String>) = loadImageSnippets(ids, null)

    override fun loadDocument(id: String) = loadDocument(id, null)
    override fun loadDocumentSnippet(id: String) = loadDocumentSnippet(id, null)
    override fun loadDocuments(ids: List<String>) = loadDocuments(ids, null)
    override fun loadDocumentSnippets(ids: List<String>) = loadDocumentSnippets(ids, null)

    override fun loadChallenge(id: String) = loadChallenge(id, null)
    override fun loadChallengeSnippet(id: String) = loadChallengeSnippet(id, null)
    override fun loadChallenges(ids: List<String>) = loadChallenges(ids, null)
    override fun loadChallengeSnippets(ids: List<String>) = loadChallengeSnippets(ids, null)

    /**
     * The null is cast to OoiType? so it is clearly the type argument of the three-argument
     * loadOoi. A null type means createOoisRequest adds no type segment to the path, and the
     * result class is the general OoiDetailed.
     */
    override fun loadOoi(id: String) = loadOoi(id, null as OoiType?, null)
    override fun loadOoi(id: String, type: OoiType?) = loadOoi(id, type, null)
    /**
     * Snippet counterpart of the generic loader: same null type, but the display option is SNIPPET
     * and the target class is the OoiSnippet base type.
     */
    override fun loadOoiSnippet(id: String) = loadOoiSnippet(id, null as OoiType?, null)
    override fun loadOoiSnippet(id: String, type: OoiType?) = loadOoiSnippet(id, type, null)
    /**
     * The generic list loaders follow the same rule: without an explicit type the backend request
     * carries no type segment, and each element is read as OoiDetailed or OoiSnippet.
     */
    override fun loadOois(ids: List<String>) = loadOois(ids, null as OoiType?, null)
    override fun loadOois(ids: List<String>, type: OoiType?) = loadOois(ids, type, null)
    override fun loadOoiSnippets(ids: List<String>) = loadOoiSnippets(ids, null as OoiType?, null)
    override fun loadOoiSnippets(ids: List<String>, type: OoiType?) =
        loadOoiSnippets(ids, type, null)

    /**
     * A single verbose tour: loadIntern wraps the id in a one-element list, requests it with
     * OoiType.TOUR so the path gets the tour type segment, and deserializes into Tour before
     * unwrapping the single element again.
     */
    override fun loadTour(id: String, cachingOptions: CachingOptions?): BaseRequest<Tour> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions)
    }

    /**
     * Same tour type, but the display option is SNIPPET and the target is TourSnippet. The display
     * option also selects the block size through Constants.ooiRequestBlockSize in
     * prepareIdListBlocks, so snippet and verbose lists may be split differently.
     */
    override fun loadTourSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TourSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions)
    }

    /**
     * The first loadIntern call is an argument, so it runs when this method is called, and the
     * configured data source's load is already invoked for the full id list before the pager
     * exists. The lambda lets createPagerRequest build the same verbose tour load for whatever id
     * sublist it passes in; both calls differ only in the id list, and that must stay so.
     */
    override fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions) }
    }

    /**
     * Snippet variant of the tour pager. The initial request and the lambda both use SNIPPET and
     * TourSnippet, so every sublist the pager asks for is loaded in the same shape.
     */
    override fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions) }
    }

    /**
     * Track loaders mirror the tour group with OoiType.TRACK, reading Track in verbose mode and
     * TrackSnippet in snippet mode.
     */
    override fun loadTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<Track> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions)
    }

    override fun loadTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TrackSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions)
    }

    override fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Track> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions) }
    }

    override fun loadTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions) }
    }

    /**
     * Points of interest use OoiType.POI. Poi is the verbose class and PoiSnippet the snippet
     * class, and the same type constant is passed in all four methods of the group.
     */
    override fun loadPoi(id: String, cachingOptions: CachingOptions?): BaseRequest<Poi> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions)
    }

    override fun loadPoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<PoiSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions)
    }

    override fun loadPois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Poi> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions) }
    }

    override fun loadPoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions) }
    }

    /**
     * Gastronomy loaders pair OoiType.GASTRONOMY with Gastronomy and GastronomySnippet. The list
     * form is named loadGastronomies, but it goes through the same pager and loadIntern path as
     * every other list loader.
     */
    override fun loadGastronomy(id: String, cachingOptions: CachingOptions?): BaseRequest<Gastronomy> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions)
    }

    override fun loadGastronomySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GastronomySnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions)
    }

    override fun loadGastronomies(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Gastronomy> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions) }
    }

    override fun loadGastronomySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions) }
    }

    /**
     * Webcams use OoiType.WEBCAM. As in every group, the single-id methods return BaseRequest of
     * one object, while the list methods return PageableRequest built from the same loadIntern
     * call.
     */
    override fun loadWebcam(id: String, cachingOptions: CachingOptions?): BaseRequest<Webcam> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions)
    }

    override fun loadWebcamSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WebcamSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions)
    }

    override fun loadWebcams(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Webcam> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions) }
    }

    override fun loadWebcamSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions) }
    }

    /**
     * Region loaders pass OoiType.REGION, so the request path has the region type segment between
     * contents and the comma-joined ids.
     */
    override fun loadRegion(id: String, cachingOptions: CachingOptions?): BaseRequest<Region> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions)
    }

    override fun loadRegionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<RegionSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions)
    }

    override fun loadRegions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Region> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions) }
    }

    override fun loadRegionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<RegionSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions) }
    }

    /**
     * Avalanche reports are read as AvalancheReport or AvalancheReportSnippet under
     * OoiType.AVALANCHE_REPORT. Non-numeric ids are dropped in prepareIdListBlocks here as
     * everywhere, unless the configured data source or the object cache supplies them.
     */
    override fun loadAvalancheReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReport> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions)
    }

    override fun loadAvalancheReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReportSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions)
    }

    override fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions) }
    }

    override fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions) }
    }

    /**
     * Accessibility reports use OoiType.ACCESSIBILITY_REPORT with AccessibilityReport and
     * AccessibilityReportSnippet as the deserialization targets.
     */
    override fun loadAccessibilityReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReport> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions)
    }

    override fun loadAccessibilityReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReportSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions)
    }

    override fun loadAccessibilityReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReport> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions) }
    }

    override fun loadAccessibilityReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReportSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions) }
    }

    /**
     * Comments are loaded as contents with OoiType.COMMENT, reading Comment in verbose mode and
     * CommentSnippet in snippet mode.
     */
    override fun loadComment(id: String, cachingOptions: CachingOptions?): BaseRequest<Comment> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions)
    }

    override fun loadCommentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CommentSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions)
    }

    override fun loadComments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Comment> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions) }
    }

    override fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions) }
    }

    /**
     * Condition loaders use OoiType.CONDITION. The class argument is what
     * ResponseContentAnswerTypeReference uses to build the Jackson type for each block, so it must
     * match the display option chosen.
     */
    override fun loadCondition(id: String, cachingOptions: CachingOptions?): BaseRequest<Condition> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions)
    }

    override fun loadConditionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ConditionSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions)
    }

    override fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Condition> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions) }
    }

    override fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions) }
    }

    /**
     * Events use OoiType.EVENT. The result lists follow the order of the ids passed in, because
     * every branch of loadIntern and RemoteDataSource maps or filters against that list.
     */
    override fun loadEvent(id: String, cachingOptions: CachingOptions?): BaseRequest<Event> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions)
    }

    override fun loadEventSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<EventSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions)
    }

    override fun loadEvents(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Event> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions) }
    }

    override fun loadEventSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<EventSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions) }
    }

    /**
     * Lodgings use OoiType.LODGING with Lodging and LodgingSnippet.
     */
    override fun loadLodging(id: String, cachingOptions: CachingOptions?): BaseRequest<Lodging> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions)
    }

    override fun loadLodgingSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LodgingSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions)
    }

    override fun loadLodgings(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Lodging> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions) }
    }

    override fun loadLodgingSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions) }
    }

    /**
     * Offers use OoiType.OFFER. As in every group, the caching options given here reach both the
     * configured data source and each backend block request unchanged.
     */
    override fun loadOffer(id: String, cachingOptions: CachingOptions?): BaseRequest<Offer> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions)
    }

    override fun loadOfferSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OfferSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions)
    }

    override fun loadOffers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Offer> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions) }
    }

    override fun loadOfferSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions) }
    }

    /**
     * Stories use OoiType.STORY, with the plural list method named loadStories.
     */
    override fun loadStory(id: String, cachingOptions: CachingOptions?): BaseRequest<Story> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions)
    }

    override fun loadStorySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<StorySnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions)
    }

    override fun loadStories(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Story> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions) }
    }

    override fun loadStorySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<StorySnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions) }
    }

    /**
     * Ski resorts use the enum constant OoiType.SKIRESORT, which has no underscore unlike the
     * other multi-word types, with SkiResort and SkiResortSnippet as targets.
     */
    override fun loadSkiResort(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResort> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions)
    }

    override fun loadSkiResortSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResortSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions)
    }

    override fun loadSkiResorts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResort> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions) }
    }

    override fun loadSkiResortSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions) }
    }

    /**
     * Literature loaders use OoiType.LITERATURE. The verbose list form here is the loadLiterature
     * overload that takes a List<String>.
     */
    override fun loadLiterature(id: String, cachingOptions: CachingOptions?): BaseRequest<Literature> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions)
    }

    override fun loadLiteratureSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LiteratureSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions)
    }

    override fun loadLiterature(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Literature> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions) }
    }

    override fun loadLiteratureSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions) }
    }

    /**
     * Baskets use OoiType.BASKET with Basket and BasketSnippet, following the same four-method
     * pattern.
     */
    override fun loadBasket(id: String, cachingOptions: CachingOptions?): BaseRequest<Basket> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions)
    }

    override fun loadBasketSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<BasketSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions)
    }

    override fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions) }
    }

    override fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions) }
    }

    /**
     * Users are loaded through the contents endpoint with OoiType.USER, reading User in verbose
     * mode and UserSnippet in snippet mode.
     */
    override fun loadUser(id: String, cachingOptions: CachingOptions?): BaseRequest<User> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions)
    }

    override fun loadUserSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<UserSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions)
    }

    override fun loadUsers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<User> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions) }
    }

    override fun loadUserSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<UserSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions) }
    }

    /**
     * Social groups use OoiType.SOCIAL_GROUP with SocialGroup and SocialGroupSnippet.
     */
    override fun loadSocialGroup(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroup> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions)
    }

    override fun loadSocialGroupSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroupSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions)
    }

    override fun loadSocialGroups(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroup> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions) }
    }

    override fun loadSocialGroupSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions) }
    }

    /**
     * Organizations use OoiType.ORGANIZATION. Duplicate ids in the list are answered with the same
     * object once per occurrence, because results are rebuilt by looking up each requested id.
     */
    override fun loadOrganization(id: String, cachingOptions: CachingOptions?): BaseRequest<Organization> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions)
    }

    override fun loadOrganizationSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OrganizationSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions)
    }

    override fun loadOrganizations(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Organization> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions) }
    }

    override fun loadOrganizationSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OrganizationSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions) }
    }

    /**
     * Huts use OoiType.HUT with Hut and HutSnippet.
     */
    override fun loadHut(id: String, cachingOptions: CachingOptions?): BaseRequest<Hut> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions)
    }

    override fun loadHutSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<HutSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions)
    }

    override fun loadHuts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Hut> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions) }
    }

    override fun loadHutSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<HutSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions) }
    }

    /**
     * Guides use OoiType.GUIDE with Guide and GuideSnippet.
     */
    override fun loadGuide(id: String, cachingOptions: CachingOptions?): BaseRequest<Guide> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions)
    }

    override fun loadGuideSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GuideSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions)
    }

    override fun loadGuides(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Guide> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions) }
    }

    override fun loadGuideSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GuideSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions) }
    }

    /**
     * Landing pages use OoiType.LANDING_PAGE with LandingPage and LandingPageSnippet.
     */
    override fun loadLandingPage(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPage> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions)
    }

    override fun loadLandingPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPageSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions)
    }

    override fun loadLandingPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPage> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions) }
    }

    override fun loadLandingPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPageSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions) }
    }

    /**
     * Custom pages use OoiType.CUSTOM_PAGE, following the same verbose and snippet split.
     */
    override fun loadCustomPage(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPage> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions)
    }

    override fun loadCustomPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPageSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions)
    }

    override fun loadCustomPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPage> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions) }
    }

    override fun loadCustomPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPageSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions) }
    }

    /**
     * Knowledge pages use OoiType.KNOWLEDGE_PAGE with KnowledgePage and KnowledgePageSnippet.
     */
    override fun loadKnowledgePage(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePage> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions)
    }

    override fun loadKnowledgePageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions)
    }

    override fun loadKnowledgePages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePage> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions) }
    }

    override fun loadKnowledgePageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePageSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions) }
    }

    /**
     * Facilities use OoiType.FACILITY, with the list method named loadFacilities.
     */
    override fun loadFacility(id: String, cachingOptions: CachingOptions?): BaseRequest<Facility> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions)
    }

    override fun loadFacilitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<FacilitySnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions)
    }

    override fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Facility> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions) }
    }

    override fun loadFacilitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions) }
    }

    /**
     * Tasks use OoiType.TASK with Task and TaskSnippet.
     */
    override fun loadTask(id: String, cachingOptions: CachingOptions?): BaseRequest<Task> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions)
    }

    override fun loadTaskSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TaskSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions)
    }

    override fun loadTasks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Task> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions) }
    }

    override fun loadTaskSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions) }
    }

    /**
     * Images are loaded as contents with OoiType.IMAGE, reading Image in verbose mode and
     * ImageSnippet in snippet mode.
     */
    override fun loadImage(id: String, cachingOptions: CachingOptions?): BaseRequest<Image> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions)
    }

    override fun loadImageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ImageSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions)
    }

    override fun loadImages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Image> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions) }
    }

    override fun loadImageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions) }
    }

    /**
     * Documents use OoiType.DOCUMENT with Document and DocumentSnippet.
     */
    override fun loadDocument(id: String, cachingOptions: CachingOptions?): BaseRequest<Document> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions)
    }

    override fun loadDocumentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<DocumentSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions)
    }

    override fun loadDocuments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Document> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions) }
    }

    override fun loadDocumentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<DocumentSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions) }
    }

    /**
     * Challenges use OoiType.CHALLENGE, the last typed group before the generic loaders.
     */
    override fun loadChallenge(id: String, cachingOptions: CachingOptions?): BaseRequest<Challenge> {
        return loadIntern(id, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions)
    }

    override fun loadChallengeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ChallengeSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions)
    }

    override fun loadChallenges(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions) }
    }

    override fun loadChallengeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions) }
    }

    /**
     * The generic verbose loader without a type forwards a null OoiType. The request path then
     * carries no type segment, and the declared result is OoiDetailed.
     */
    override fun loadOoi(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> {
        return loadOoi(id, null as OoiType?, cachingOptions)
    }

    /**
     * With a type the request is scoped to that type's path segment, but the declared result type
     * stays OoiDetailed whatever type is passed.
     */
    override fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> {
        return loadIntern(id, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions)
    }

    /**
     * The generic snippet loader without a type forwards a null OoiType in the same way and
     * declares OoiSnippet as its result.
     */
    override fun loadOoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> {
        return loadOoiSnippet(id, null as OoiType?, cachingOptions)
    }

    /**
     * Passes the optional type straight to loadIntern with SNIPPET, so a null type and a given
     * type differ only in the path segment of the backend request.
     */
    override fun loadOoiSnippet(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> {
        return loadIntern(id, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions)
    }

    /**
     * The untyped generic list loader delegates to the typed form with a null type.
     */
    override fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return loadOois(ids, null as OoiType?, cachingOptions)
    }

    /**
     * The lambda captures type, so every id sublist the pager asks for keeps the same type segment
     * as the initial request.
     */
    override fun loadOois(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions) }
    }

    /**
     * The untyped generic snippet list loader delegates to the typed form with a null type.
     */
    override fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return loadOoiSnippets(ids, null as OoiType?, cachingOptions)
    }

    /**
     * Snippet pager for generic objects: both the initial request and the per-sublist lambda use
     * SNIPPET, the captured type and OoiSnippet.
     */
    override fun loadOoiSnippets(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createPagerRequest(
                ids, loadIntern(ids, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions)
        ) { blockedIds -> loadIntern(blockedIds, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions) }
    }

    /**
     * The bound T : OoiSnippet is what lets the merging code read it.id, and every class passed
     * in, verbose ones and OoiDetailed included, satisfies it.
     */
    private fun <T : OoiSnippet> loadIntern(
        id: String,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<T> {
        // CollectionUtils.wrap turns the id into a list for the list overload, and
        // createSingleResultRequest turns the resulting BaseRequest<List<T>> into a
        // BaseRequest<T>, so single loads take exactly the same data-source and cache path as
        // lists.
        return RequestFactory.createSingleResultRequest(
                loadIntern(CollectionUtils.wrap(id), displayOption, type, classType, cachingOptions)
        )
    }

    /**
     * Resolves a list of ids in up to three stages: the configured data source, then
     * RemoteDataSource for whatever is still missing, and RemoteDataSource itself first checks the
     * object cache before asking the backend.
     */
    private fun <T : OoiSnippet> loadIntern(
        ids: List<String>,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // contentsDataSource is optional. When it is null, the safe call makes dataSourceRequest
        // null and the elvis at the end of the return sends the whole id list to
        // remoteContentsDataSource.
        val contentsDataSource = configuration.contentsDataSource
        // Objects delivered by the configured data source only serve as a hint:
        // ids it could not deliver are still loaded from the backend.
        val dataSourceRequest = contentsDataSource?.load(
                remoteContentsDataSource, ids, displayOption, type, classType, cachingOptions
        )

        // chainOptional passes the data source's result, which may be null, to the lambda, and the
        // request the lambda returns becomes the result of this method.
        return dataSourceRequest?.let { request ->
            chainOptional(request) { ts ->
                if (ts == null || ts.isEmpty()) {
                    // A null or empty answer counts as nothing delivered, so all ids go to the
                    // remote source. The null first argument does no harm, because
                    // RemoteDataSource.load never reads its defaultDataSource parameter.
                    return@chainOptional remoteContentsDataSource
                            .load(null, ids, displayOption, type, classType, cachingOptions)
                }

                // Example: ids [1, 2, 3] and a data source answer with objects 2 and 3 give
                // missingValues containing only 1.
                val missingValues = CollectionUtils.subtraction(ids, CollectionUtils.asIdSet(ts), true)
                // Nothing is missing, so no backend call is made. The answer is rebuilt in the
                // order of ids, objects whose id was not requested are dropped, and a duplicated
                // id such as [5, 5] yields the same object twice.
                if (missingValues.isEmpty()) {
                    return@chainOptional RequestFactory.createResultRequest(
                            ids.mapNotNull { id -> ts.firstOrNull { it.id == id } }
                    )
                }

                // Only the missing ids are fetched, just [1] in the example above. The transform
                // then merges the remote objects with those the data source already gave.
                val result = remoteContentsDataSource
                        .load(null, missingValues.toList(), displayOption, type, classType, cachingOptions)
                        .transform(loadInternTransform(ids, ts))
                return@chainOptional result
            }
        } ?: remoteContentsDataSource.load(null, ids, displayOption, type, classType, cachingOptions)
    }

    /**
     * Builds the merge step used after a partial remote load. The remote result comes first, the
     * existing objects are appended, and anything whose id was not requested is filtered out.
     * Example: ids [1, 2, 3], remote [1], existing [2, 3] gives [1, 2, 3]; ids [2, 3], remote [3],
     * existing [2] gives [3, 2].
     */
    private fun <T : OoiSnippet> loadInternTransform(
        ids: List<String>,
        existingObjects: List<T>?,
    ): (List<T>?) -> List<T>? {
        // The label makes the returns below leave only this lambda, not loadInternTransform.
        return remoteTransform@{ result ->
            if (result != null && existingObjects != null) {
                // toMutableList makes a new list, so addAll does not change the list produced by
                // the remote request.
                return@remoteTransform result.toMutableList()
                        .apply { addAll(existingObjects) }
                        .filter { it.id in ids }
            }
            // A null remote result is returned as null, so in that case the objects already
            // delivered by the data source are not returned. If existingObjects is null, the
            // remote result passes through without the id filter.
            return@remoteTransform result
        }
    }

    /**
     * A new CachingOptions is built on every read, with maxStale set to 15 * 60 = 900 and the
     * UPDATE_BACKGROUND policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
                .maxStale(15 * 60)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()

    /**
     * Default implementation that loads contents from the backend.
     */
    inner class RemoteDataSource : ContentsModule.DataSource {
        // This default source offers no related-contents data source and returns null on every
        // read.
        override val relatedDataSource: ContentsRelatedModule.DataSource?
            get() = null

        // Chains two steps: an object-cache lookup, or an empty list when the caching options have
        // no objectCache, followed by backend requests for the ids the cache lacked.
        // defaultDataSource is not used here.
        override fun <T : OoiSnippet> load(
            defaultDataSource: ContentsModule.DataSource?,
            ids: List<String>,
            displayOption: DisplayOption,
            type: OoiType?,
            classType: Class<T>,
            cachingOptions: CachingOptions?,
        ): BaseRequest<List<T>> = chainOptional(
                cachingOptions?.objectCache?.let { objectCache ->
                    createBlockRequest { objectCache.load<T>(ids, displayOption, cachingOptions) }
                } ?: RequestFactory.createResultRequest(emptyList<T>())
        ) { cachedObjects ->
            // Only the ids missing in the object cache are requested from the backend, block by block
            val cachedIds = CollectionUtils.asIdSet(cachedObjects.orEmpty())
            // Ids already returned by the cache are removed first. prepareIdListBlocks then keeps
            // only numeric ids and splits them, and each block becomes one request with the ids
            // joined by commas, a type reference for classType, and the same caching options.
            val blockRequests = prepareIdListBlocks(ids.filter { it !in cachedIds }, displayOption).map { idBlock ->
                this@ContentsApi.createBaseRequest(
                        createOoisRequest(idBlock.joinToString(","), displayOption, type),
                        ResponseContentAnswerTypeReference(classType),
                        cachingOptions,
                )
            }
            // createMultiRequest combines the block requests, and the transform concatenates the
            // cached objects with all loaded blocks flattened into one list.
            RequestFactory.createMultiRequest(blockRequests).transform { loadedBlocks ->
                val allObjects = cachedObjects.orEmpty() + loadedBlocks.orEmpty().flatten()
                // Mapping over ids restores the caller's order. Ids that neither cache nor backend
                // produced are skipped, such as a non-numeric id missing from the cache, which is
                // never requested at all. Example: ids [7, 8, 9] with 8 cached and 7 and 9 loaded
                // gives [7, 8, 9].
                ids.mapNotNull { id -> allObjects.firstOrNull { it.id == id } }
            }
        }

        // Prepares the id lists sent to the backend: only purely numeric ids survive, and they are
        // split according to the block size the display option selects.
        internal fun prepareIdListBlocks(ids: List<String>, displayOption: DisplayOption): List<List<String>> {
            // matches requires the whole string to be digits, so "123" is kept while "12a" and ""
            // are dropped. The Regex is built anew on each call.
            val newIds = ids.filter { Regex("[0-9]+").matches(it) }
            // The block size comes from Constants.ooiRequestBlockSize for the given display
            // option, so verbose and snippet loads may use different block sizes.
            return CollectionUtils.splitBy(newIds, Constants.ooiRequestBlockSize(displayOption))
        }

        // Builds a GET on the base URI with the path contents, then the type segment when a type
        // is given, then the comma-joined ids, plus a display query parameter. For ids "1,2" the
        // path ends in contents/<type>/1,2, or contents/1,2 without a type.
        internal fun createOoisRequest(
            idList: String,
            displayOption: DisplayOption,
            type: OoiType?,
        ): Request = createHttpGet(
                getBaseUriBuilder()
                        .appendPath("contents")
                        .let { builder ->
                            if (type != null) {
                                // The type segment is the enum's mRawValue, so the typed loaders
                                // differ from the generic ones only in this path element.
                                builder.appendPath(type.mRawValue)
                            } else {
                                // A null type leaves the builder unchanged, so the ids follow
                                // contents directly.
                                builder
                            }
                        }
                        .appendPath(idList)
                        .appendQueryParameter("display", displayOption.rawValue)
        )
    }

    /**
     * Jackson type reference for a block response whose element type is known only at runtime. T
     * is erased, so a plain subclass would capture only the type variable, and getType is
     * overridden to supply a type built from classType instead.
     */
    internal class ResponseContentAnswerTypeReference<T>(classType: Class<T>) :
        TypeReference<Response<ContentsAnswer<T>, T>>() {

        /**
         * Built once per instance as Response<ContentsAnswer<T>, T>, with T replaced by the
         * concrete class passed in, for example Response<ContentsAnswer<Tour>, Tour> for verbose
         * tours.
         */
        private val type: JavaType = TypeFactory.defaultInstance().constructParametricType(
                Response::class.java,
                TypeFactory.defaultInstance().constructParametricType(
                        ContentsAnswer::class.java,
                        TypeFactory.defaultInstance().constructType(classType),
                ),
                TypeFactory.defaultInstance().constructType(classType)
        )

        /**
         * Returning the constructed JavaType, which implements java.lang.reflect.Type, makes
         * Jackson deserialize into the concrete parameterized type rather than the one captured
         * from the generic superclass.
         */
        override fun getType(): Type {
            return type
        }
    }

}

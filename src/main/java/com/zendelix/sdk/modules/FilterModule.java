/*
 * Declares filter-driven lookups of objects in three result shapes per object kind: a BaseRequest
 * of SearchIdListAnswer holding ids, a PageableRequest of the verbose type and a PageableRequest
 * of the snippet type. The general FilterQuery drives the mixed-kind lookups that yield
 * OoiDetailed or OoiSnippet, while fourteen kinds each have their own query class, so a
 * kind-specific method accepts only its own query type. Every method has a twin with
 * CachingOptions as the trailing argument. Filter settings are loaded separately, keyed by
 * FilterType, through eight overloads of loadFilterSettings.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.ChallengeFilterQuery;
import com.zendelix.sdk.api.filter.EventFilterQuery;
import com.zendelix.sdk.api.filter.FacilityFilterQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.api.filter.GastronomyFilterQuery;
import com.zendelix.sdk.api.filter.HutFilterQuery;
import com.zendelix.sdk.api.filter.LiteratureFilterQuery;
import com.zendelix.sdk.api.filter.LodgingFilterQuery;
import com.zendelix.sdk.api.filter.OfferFilterQuery;
import com.zendelix.sdk.api.filter.PoiFilterQuery;
import com.zendelix.sdk.api.filter.SkiResortFilterQuery;
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery;
import com.zendelix.sdk.api.filter.StoryFilterQuery;
import com.zendelix.sdk.api.filter.TourFilterQuery;
import com.zendelix.sdk.api.filter.WebcamFilterQuery;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;

import java.util.List;

/**
 * Methods return request objects rather than results, and the return type tells id lookups
 * (BaseRequest) apart from object lookups (PageableRequest).
 */
public interface FilterModule extends BaseModule {

    /**
     * Every id lookup, whatever its query class, yields the same SearchIdListAnswer, so code that
     * reads ids works unchanged across kinds.
     */
    BaseRequest<SearchIdListAnswer> findOoiIds(FilterQuery query);

    /**
     * The caching twin keeps the original parameters in place and appends CachingOptions; all
     * pairs in this interface follow that order.
     */
    BaseRequest<SearchIdListAnswer> findOoiIds(FilterQuery query, CachingOptions cachingOptions);

    /**
     * Kind-specific id lookups run from here to findFacilityIds; among the kind-specific methods a
     * PoiFilterQuery fits findPoiIds, findPois and findPoiSnippets, and each other query class
     * likewise fits three lookups of its own kind, each with its caching twin.
     */
    BaseRequest<SearchIdListAnswer> findPoiIds(PoiFilterQuery query);

    BaseRequest<SearchIdListAnswer> findPoiIds(PoiFilterQuery query,
                                               CachingOptions cachingOptions);

    /**
     * Tours have the second id lookup here, while among the object lookups their verbose and
     * snippet methods sit between PoiSnippet and WebcamSnippet.
     */
    BaseRequest<SearchIdListAnswer> findTourIds(TourFilterQuery query);

    BaseRequest<SearchIdListAnswer> findTourIds(TourFilterQuery query,
                                                CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findWebcamIds(WebcamFilterQuery query);

    BaseRequest<SearchIdListAnswer> findWebcamIds(WebcamFilterQuery query,
                                                  CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findStoryIds(StoryFilterQuery query);

    BaseRequest<SearchIdListAnswer> findStoryIds(StoryFilterQuery query,
                                                 CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findGastronomyIds(GastronomyFilterQuery query);

    BaseRequest<SearchIdListAnswer> findGastronomyIds(GastronomyFilterQuery query,
                                                      CachingOptions cachingOptions);

    /**
     * Events get their id lookup in this early block, while their object lookups are the last
     * ones, just before loadFilterSettings.
     */
    BaseRequest<SearchIdListAnswer> findEventIds(EventFilterQuery query);

    BaseRequest<SearchIdListAnswer> findEventIds(EventFilterQuery query,
                                                 CachingOptions cachingOptions);

    /**
     * The verbose lookup for this kind is findLiterature, without the plural ending the other
     * verbose lookups use, next to findLiteratureSnippets.
     */
    BaseRequest<SearchIdListAnswer> findLiteratureIds(LiteratureFilterQuery query);

    BaseRequest<SearchIdListAnswer> findLiteratureIds(LiteratureFilterQuery query,
                                                      CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findLodgingIds(LodgingFilterQuery query);

    BaseRequest<SearchIdListAnswer> findLodgingIds(LodgingFilterQuery query,
                                                   CachingOptions cachingOptions);

    /**
     * Social groups, offers, huts, ski resorts, challenges and facilities follow the same pattern:
     * one dedicated query class, one shared answer type, two overloads.
     */
    BaseRequest<SearchIdListAnswer> findSocialGroupIds(SocialGroupFilterQuery query);

    BaseRequest<SearchIdListAnswer> findSocialGroupIds(SocialGroupFilterQuery query,
                                                       CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findOfferIds(OfferFilterQuery query);

    BaseRequest<SearchIdListAnswer> findOfferIds(OfferFilterQuery query,
                                                 CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findHutIds(HutFilterQuery query);

    BaseRequest<SearchIdListAnswer> findHutIds(HutFilterQuery query,
                                               CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findSkiResortIds(SkiResortFilterQuery query);

    BaseRequest<SearchIdListAnswer> findSkiResortIds(SkiResortFilterQuery query,
                                                     CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findChallengeIds(ChallengeFilterQuery query);

    BaseRequest<SearchIdListAnswer> findChallengeIds(ChallengeFilterQuery query,
                                                     CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findFacilityIds(FacilityFilterQuery query);

    BaseRequest<SearchIdListAnswer> findFacilityIds(FacilityFilterQuery query,
                                                    CachingOptions cachingOptions);

    /**
     * Object lookups start here; unlike findOoiIds, which returns a BaseRequest, they return a
     * PageableRequest parameterised by the element type, here OoiDetailed for the general
     * FilterQuery.
     */
    PageableRequest<OoiDetailed> findOois(FilterQuery query);

    PageableRequest<OoiDetailed> findOois(FilterQuery query,
                                          CachingOptions cachingOptions);

    /**
     * Same FilterQuery but with OoiSnippet elements; every kind below likewise offers a type from
     * objects.ooi.verbose and one from objects.ooi.snippet, so the element type is fixed by which
     * method is called.
     */
    PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery query);

    PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery query,
                                                CachingOptions cachingOptions);

    /**
     * A kind's verbose and snippet lookups are not always adjacent: the Poi, Webcam, PoiSnippet,
     * Tour, TourSnippet and WebcamSnippet lookups are interleaved, and from findStories onward
     * each pair sits together.
     */
    PageableRequest<Poi> findPois(PoiFilterQuery query);

    PageableRequest<Poi> findPois(PoiFilterQuery query, CachingOptions cachingOptions);

    /**
     * WebcamFilterQuery feeds findWebcamIds, this lookup returning Webcam, and findWebcamSnippets,
     * which is declared after the tour lookups.
     */
    PageableRequest<Webcam> findWebcams(WebcamFilterQuery query);

    PageableRequest<Webcam> findWebcams(WebcamFilterQuery query, CachingOptions cachingOptions);

    PageableRequest<PoiSnippet> findPoiSnippets(PoiFilterQuery query);

    PageableRequest<PoiSnippet> findPoiSnippets(PoiFilterQuery query,
                                                CachingOptions cachingOptions);

    PageableRequest<Tour> findTours(TourFilterQuery query);

    PageableRequest<Tour> findTours(TourFilterQuery query, CachingOptions cachingOptions);

    PageableRequest<TourSnippet> findTourSnippets(TourFilterQuery query);

    PageableRequest<TourSnippet> findTourSnippets(TourFilterQuery query,
                                                  CachingOptions cachingOptions);

    PageableRequest<WebcamSnippet> findWebcamSnippets(WebcamFilterQuery query);

    PageableRequest<WebcamSnippet> findWebcamSnippets(WebcamFilterQuery query,
                                                      CachingOptions cachingOptions);

    PageableRequest<Story> findStories(StoryFilterQuery query);

    PageableRequest<Story> findStories(StoryFilterQuery query, CachingOptions cachingOptions);

    PageableRequest<StorySnippet> findStorySnippets(StoryFilterQuery query);

    PageableRequest<StorySnippet> findStorySnippets(StoryFilterQuery query,
                                                    CachingOptions cachingOptions);

    /**
     * The snippet lookup reuses GastronomyFilterQuery, so one query type serves the id, verbose
     * and snippet lookups for this kind.
     */
    PageableRequest<Gastronomy> findGastronomies(GastronomyFilterQuery query);

    PageableRequest<Gastronomy> findGastronomies(GastronomyFilterQuery query,
                                                 CachingOptions cachingOptions);

    PageableRequest<GastronomySnippet> findGastronomySnippets(GastronomyFilterQuery query);

    PageableRequest<GastronomySnippet> findGastronomySnippets(GastronomyFilterQuery query,
                                                              CachingOptions cachingOptions);

    PageableRequest<Literature> findLiterature(LiteratureFilterQuery query);

    PageableRequest<Literature> findLiterature(LiteratureFilterQuery query,
                                               CachingOptions cachingOptions);

    PageableRequest<LiteratureSnippet> findLiteratureSnippets(LiteratureFilterQuery query);

    PageableRequest<LiteratureSnippet> findLiteratureSnippets(LiteratureFilterQuery query,
                                                              CachingOptions cachingOptions);

    PageableRequest<Lodging> findLodgings(LodgingFilterQuery query);

    PageableRequest<Lodging> findLodgings(LodgingFilterQuery query,
                                          CachingOptions cachingOptions);

    PageableRequest<LodgingSnippet> findLodgingSnippets(LodgingFilterQuery query);

    PageableRequest<LodgingSnippet> findLodgingSnippets(LodgingFilterQuery query,
                                                        CachingOptions cachingOptions);

    PageableRequest<SocialGroup> findSocialGroups(SocialGroupFilterQuery query);

    PageableRequest<SocialGroup> findSocialGroups(SocialGroupFilterQuery query,
                                                  CachingOptions cachingOptions);

    PageableRequest<SocialGroupSnippet> findSocialGroupSnippets(SocialGroupFilterQuery query);

    PageableRequest<SocialGroupSnippet> findSocialGroupSnippets(SocialGroupFilterQuery query,
                                                                CachingOptions cachingOptions);

    /**
     * OfferFilterQuery yields Offer from the verbose package or OfferSnippet from the snippet
     * package, matching findOfferIds above.
     */
    PageableRequest<Offer> findOffers(OfferFilterQuery query);

    PageableRequest<Offer> findOffers(OfferFilterQuery query,
                                      CachingOptions cachingOptions);

    PageableRequest<OfferSnippet> findOfferSnippets(OfferFilterQuery query);

    PageableRequest<OfferSnippet> findOfferSnippets(OfferFilterQuery query,
                                                    CachingOptions cachingOptions);

    PageableRequest<Hut> findHuts(HutFilterQuery query);

    PageableRequest<Hut> findHuts(HutFilterQuery query,
                                  CachingOptions cachingOptions);

    PageableRequest<HutSnippet> findHutSnippets(HutFilterQuery query);

    PageableRequest<HutSnippet> findHutSnippets(HutFilterQuery query,
                                                CachingOptions cachingOptions);

    /**
     * SkiResort and SkiResortSnippet follow the adjacent pairing that holds from findStories to
     * the end of the object section.
     */
    PageableRequest<SkiResort> findSkiResorts(SkiResortFilterQuery query);

    PageableRequest<SkiResort> findSkiResorts(SkiResortFilterQuery query,
                                              CachingOptions cachingOptions);

    PageableRequest<SkiResortSnippet> findSkiResortSnippets(SkiResortFilterQuery query);

    PageableRequest<SkiResortSnippet> findSkiResortSnippets(SkiResortFilterQuery query,
                                                            CachingOptions cachingOptions);

    /**
     * Challenge lookups mirror findChallengeIds: the same ChallengeFilterQuery, now yielding
     * Challenge or ChallengeSnippet elements.
     */
    PageableRequest<Challenge> findChallenges(ChallengeFilterQuery query);

    PageableRequest<Challenge> findChallenges(ChallengeFilterQuery query,
                                              CachingOptions cachingOptions);

    PageableRequest<ChallengeSnippet> findChallengeSnippets(ChallengeFilterQuery query);

    PageableRequest<ChallengeSnippet> findChallengeSnippets(ChallengeFilterQuery query,
                                                            CachingOptions cachingOptions);

    /**
     * Facility element types follow the same verbose-and-snippet split, and FacilityFilterQuery is
     * also what findFacilityIds accepts.
     */
    PageableRequest<Facility> findFacilities(FacilityFilterQuery query);

    PageableRequest<Facility> findFacilities(FacilityFilterQuery query,
                                             CachingOptions cachingOptions);

    PageableRequest<FacilitySnippet> findFacilitySnippets(FacilityFilterQuery query);

    PageableRequest<FacilitySnippet> findFacilitySnippets(FacilityFilterQuery query,
                                                          CachingOptions cachingOptions);

    /**
     * Event lookups close the object section; with them, all fourteen kinds that have an id lookup
     * also have a verbose and a snippet lookup, each in two overloads.
     */
    PageableRequest<Event> findEvents(EventFilterQuery query);

    PageableRequest<Event> findEvents(EventFilterQuery query, CachingOptions cachingOptions);

    PageableRequest<EventSnippet> findEventSnippets(EventFilterQuery query);

    PageableRequest<EventSnippet> findEventSnippets(EventFilterQuery query,
                                                    CachingOptions cachingOptions);

    /**
     * Settings are keyed by FilterType rather than by a query class, and come back as a
     * BaseRequest of a List, not a PageableRequest. This is the shortest of eight overloads:
     * platform, QuantityFormat and CachingOptions are each optional, giving 2 × 2 × 2 = 8
     * combinations, always in that argument order.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType);

    /**
     * A bare null as the second argument would match this overload, the QuantityFormat one and the
     * String platform one alike, so such a call does not compile without a cast to pick one.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        CachingOptions cachingOptions);

    /**
     * QuantityFormat is the type nested in FilterQuery, so it is named through the query class
     * here even though no query object is passed.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        FilterQuery.QuantityFormat quantityFormat);

    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        FilterQuery.QuantityFormat quantityFormat,
                                                        CachingOptions cachingOptions);

    /**
     * platform is a plain String, so the interface itself fixes no set of allowed values for it.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        String platform);

    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        String platform,
                                                        CachingOptions cachingOptions);

    /**
     * With both given, platform precedes quantityFormat; the four-argument form below then adds
     * CachingOptions last.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        String platform,
                                                        FilterQuery.QuantityFormat quantityFormat);

    /**
     * Full form: every optional argument is supplied, in the order FilterType, platform,
     * quantityFormat, cachingOptions.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType objectType,
                                                        String platform,
                                                        FilterQuery.QuantityFormat quantityFormat,
                                                        CachingOptions cachingOptions);

}

/*
 * Runs filter searches against the server and turns their results into pages of content objects,
 * both for the generic object kind and for specific kinds such as tours, points of interest,
 * events or lodgings. Every id search first loads the filter settings for the query's type. It
 * then fills in default values from those settings, keeps, fills in or strips coordinates
 * depending on whether a location-dependent value is selected, and sends a GET to the filter path.
 * Snippet and detailed lookups are chained pager requests: one provider fetches id blocks through
 * the matching id search, and the other loads content for those ids through the contents module.
 * Overloads without caching options pass null, which the settings loader replaces with its own
 * defaults.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.FilterModule;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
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
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.Set;

import okhttp3.Request;

/**
 * Implements FilterModule on top of BaseApi. Every content kind gets three entry points, an id
 * search, a snippet pager and a detailed pager, each offered with and without caching options. The
 * suppressed warnings cover the anonymous provider classes used throughout instead of lambdas or
 * method references.
 */
@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef", "WeakerAccess"})
public class FilterApi extends BaseApi implements FilterModule {

    // The base class receives both arguments; this class later reaches the contents module and the
    // location source through getOA() and getConfiguration().
    public FilterApi(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    // The query-only overloads below pass null caching options and leave every decision to the
    // full variants further down. For id searches, that null reaches loadFilterSettings, which
    // substitutes the settings defaults.
    @Override
    public BaseRequest<SearchIdListAnswer> findOoiIds(FilterQuery filter) {
        return findOoiIds(filter, null);
    }

    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery filter) {
        return findOoiSnippets(filter, null);
    }

    @Override
    public PageableRequest<OoiDetailed> findOois(FilterQuery filter) {
        return findOois(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findTourIds(TourFilterQuery filter) {
        return findTourIds(filter, null);
    }

    @Override
    public PageableRequest<TourSnippet> findTourSnippets(TourFilterQuery filter) {
        return findTourSnippets(filter, null);
    }

    @Override
    public PageableRequest<Tour> findTours(TourFilterQuery filter) {
        return findTours(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findPoiIds(PoiFilterQuery filter) {
        return findPoiIds(filter, null);
    }

    @Override
    public PageableRequest<PoiSnippet> findPoiSnippets(PoiFilterQuery filter) {
        return findPoiSnippets(filter, null);
    }

    @Override
    public PageableRequest<Poi> findPois(PoiFilterQuery filter) {
        return findPois(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findGastronomyIds(GastronomyFilterQuery filter) {
        return findGastronomyIds(filter, null);
    }

    @Override
    public PageableRequest<GastronomySnippet> findGastronomySnippets(GastronomyFilterQuery filter) {
        return findGastronomySnippets(filter, null);
    }

    @Override
    public PageableRequest<Gastronomy> findGastronomies(GastronomyFilterQuery filter) {
        return findGastronomies(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findWebcamIds(WebcamFilterQuery filter) {
        return findWebcamIds(filter, null);
    }

    @Override
    public PageableRequest<WebcamSnippet> findWebcamSnippets(WebcamFilterQuery filter) {
        return findWebcamSnippets(filter, null);
    }

    @Override
    public PageableRequest<Webcam> findWebcams(WebcamFilterQuery filter) {
        return findWebcams(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findSkiResortIds(SkiResortFilterQuery filter) {
        return findSkiResortIds(filter, null);
    }

    @Override
    public PageableRequest<SkiResortSnippet> findSkiResortSnippets(SkiResortFilterQuery filter) {
        return findSkiResortSnippets(filter, null);
    }

    @Override
    public PageableRequest<SkiResort> findSkiResorts(SkiResortFilterQuery filter) {
        return findSkiResorts(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findOfferIds(OfferFilterQuery filter) {
        return findOfferIds(filter, null);
    }

    @Override
    public PageableRequest<OfferSnippet> findOfferSnippets(OfferFilterQuery filter) {
        return findOfferSnippets(filter, null);
    }

    @Override
    public PageableRequest<Offer> findOffers(OfferFilterQuery filter) {
        return findOffers(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findEventIds(EventFilterQuery filter) {
        return findEventIds(filter, null);
    }

    @Override
    public PageableRequest<EventSnippet> findEventSnippets(EventFilterQuery filter) {
        return findEventSnippets(filter, null);
    }

    @Override
    public PageableRequest<Event> findEvents(EventFilterQuery filter) {
        return findEvents(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findHutIds(HutFilterQuery filter) {
        return findHutIds(filter, null);
    }

    @Override
    public PageableRequest<HutSnippet> findHutSnippets(HutFilterQuery filter) {
        return findHutSnippets(filter, null);
    }

    @Override
    public PageableRequest<Hut> findHuts(HutFilterQuery filter) {
        return findHuts(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findLiteratureIds(LiteratureFilterQuery filter) {
        return findLiteratureIds(filter, null);
    }

    @Override
    public PageableRequest<LiteratureSnippet> findLiteratureSnippets(LiteratureFilterQuery filter) {
        return findLiteratureSnippets(filter, null);
    }

    @Override
    public PageableRequest<Literature> findLiterature(LiteratureFilterQuery filter) {
        return findLiterature(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findLodgingIds(LodgingFilterQuery filter) {
        return findLodgingIds(filter, null);
    }

    @Override
    public PageableRequest<LodgingSnippet> findLodgingSnippets(LodgingFilterQuery filter) {
        return findLodgingSnippets(filter, null);
    }

    @Override
    public PageableRequest<Lodging> findLodgings(LodgingFilterQuery filter) {
        return findLodgings(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findStoryIds(StoryFilterQuery filter) {
        return findStoryIds(filter, null);
    }

    @Override
    public PageableRequest<StorySnippet> findStorySnippets(StoryFilterQuery filter) {
        return findStorySnippets(filter, null);
    }

    @Override
    public PageableRequest<Story> findStories(StoryFilterQuery filter) {
        return findStories(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findFacilityIds(FacilityFilterQuery filter) {
        return findFacilityIds(filter, null);
    }

    @Override
    public PageableRequest<FacilitySnippet> findFacilitySnippets(FacilityFilterQuery filter) {
        return findFacilitySnippets(filter, null);
    }

    @Override
    public PageableRequest<Facility> findFacilities(FacilityFilterQuery filter) {
        return findFacilities(filter, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findChallengeIds(ChallengeFilterQuery filter) {
        return findChallengeIds(filter, null);
    }

    @Override
    public PageableRequest<ChallengeSnippet> findChallengeSnippets(ChallengeFilterQuery filter) {
        return findChallengeSnippets(filter, null);
    }

    @Override
    public PageableRequest<Challenge> findChallenges(ChallengeFilterQuery filter) {
        return findChallenges(filter, null);
    }

    // Loads settings with no activity, no quantity format and no caching options; the
    // four-argument variant turns these nulls into METRIC and the settings defaults.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type) {
        return loadFilterSettings(type, (String) null, null, null);
    }

    // Same as the plain variant but with a quantity format; passing null here still ends as
    // METRIC.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, FilterQuery.QuantityFormat quantityFormat) {
        return loadFilterSettings(type, null, quantityFormat, null);
    }

    // An activity switches the settings request to the activityscale path built in
    // createFilterSettingsRequest.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String activity) {
        return loadFilterSettings(type, activity, null, null);
    }

    // Activity and quantity format supplied, caching options left to the settings defaults.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String activity, FilterQuery.QuantityFormat quantityFormat) {
        return loadFilterSettings(type, activity, quantityFormat, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findSocialGroupIds(SocialGroupFilterQuery filter) {
        return findSocialGroupIds(filter, null);
    }

    @Override
    public PageableRequest<SocialGroup> findSocialGroups(SocialGroupFilterQuery filter) {
        return findSocialGroups(filter, null);
    }

    @Override
    public PageableRequest<SocialGroupSnippet> findSocialGroupSnippets(SocialGroupFilterQuery filter) {
        return findSocialGroupSnippets(filter, null);
    }

    // Generic object id search; filterIdsRequest loads the settings for the query's type, prepares
    // the query and returns the ids together with the query actually used.
    @Override
    public BaseRequest<SearchIdListAnswer> findOoiIds(FilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Builds a pager whose size comes from the filter's count. The id provider supplies blocks of
    // ids and the data provider turns an id list into snippets, so each page costs an id search
    // plus a snippet load. Both anonymous providers capture the same filter and caching options,
    // which is why the parameters are declared final.
    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(final FilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<OoiSnippet>() {
                // Loads generic object snippets for one block of ids through the contents module,
                // with the caller's caching options unchanged.
                @Override
                public BaseRequest<List<OoiSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadOoiSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                // Each block reruns the full id search on a copy of the filter narrowed by offset
                // and count. For example, offset 20 and count 10 run filter.newBlockQuery(20, 10)
                // through filterIdsRequest, which loads the settings and prepares the query again
                // for that block.
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findOoiIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Same chaining as findOoiSnippets; only the data provider differs, resolving ids to detailed
    // objects through loadOois.
    @Override
    public PageableRequest<OoiDetailed> findOois(final FilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<OoiDetailed>() {
                @Override
                public BaseRequest<List<OoiDetailed>> provideRequest(List<String> idList) {
                    return getContentsModule().loadOois(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findOoiIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Tour id search routed through filterIdsRequest; a query without a type fails there with
    // IllegalArgumentException before any request is built.
    @Override
    public BaseRequest<SearchIdListAnswer> findTourIds(final TourFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Tour snippet pager: id blocks come from findTourIds on block copies of the filter, and
    // snippets from loadTourSnippets, both with the same caching options.
    @Override
    public PageableRequest<TourSnippet> findTourSnippets(final TourFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<TourSnippet>() {
                @Override
                public BaseRequest<List<TourSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadTourSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findTourIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed tour pager; it shares the id side with findTourSnippets but loads full Tour objects
    // for each id block.
    @Override
    public PageableRequest<Tour> findTours(final TourFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Tour>() {
                @Override
                public BaseRequest<List<Tour>> provideRequest(List<String> idList) {
                    return getContentsModule().loadTours(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findTourIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Point-of-interest id search, prepared against the settings loaded for the query's type.
    @Override
    public BaseRequest<SearchIdListAnswer> findPoiIds(final PoiFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Pager of point-of-interest snippets; the pager's size is the filter count, and each block of
    // ids is resolved with loadPoiSnippets.
    @Override
    public PageableRequest<PoiSnippet> findPoiSnippets(final PoiFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<PoiSnippet>() {
                @Override
                public BaseRequest<List<PoiSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadPoiSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findPoiIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed point-of-interest pager; the ids per block again come from findPoiIds, so defaults
    // and coordinates are reapplied for each block.
    @Override
    public PageableRequest<Poi> findPois(final PoiFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Poi>() {
                @Override
                public BaseRequest<List<Poi>> provideRequest(List<String> idList) {
                    return getContentsModule().loadPois(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findPoiIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Gastronomy id search; the returned answer carries the prepared query as its used query.
    @Override
    public BaseRequest<SearchIdListAnswer> findGastronomyIds(final GastronomyFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Gastronomy snippet pager combining findGastronomyIds for id blocks with
    // loadGastronomySnippets for content.
    @Override
    public PageableRequest<GastronomySnippet> findGastronomySnippets(final GastronomyFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<GastronomySnippet>() {
                @Override
                public BaseRequest<List<GastronomySnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadGastronomySnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findGastronomyIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed gastronomy pager; identical id side, content loaded as Gastronomy objects.
    @Override
    public PageableRequest<Gastronomy> findGastronomies(final GastronomyFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Gastronomy>() {
                @Override
                public BaseRequest<List<Gastronomy>> provideRequest(List<String> idList) {
                    return getContentsModule().loadGastronomies(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findGastronomyIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Webcam id search through the shared settings-then-search chain.
    @Override
    public BaseRequest<SearchIdListAnswer> findWebcamIds(final WebcamFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Webcam snippet pager; each block of ids is turned into snippets by the contents module
    // configured with this API's configuration.
    @Override
    public PageableRequest<WebcamSnippet> findWebcamSnippets(final WebcamFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<WebcamSnippet>() {
                @Override
                public BaseRequest<List<WebcamSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadWebcamSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findWebcamIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed webcam pager using loadWebcams for each id block.
    @Override
    public PageableRequest<Webcam> findWebcams(final WebcamFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Webcam>() {
                @Override
                public BaseRequest<List<Webcam>> provideRequest(List<String> idList) {
                    return getContentsModule().loadWebcams(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findWebcamIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Ski resort id search through filterIdsRequest.
    @Override
    public BaseRequest<SearchIdListAnswer> findSkiResortIds(final SkiResortFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Ski resort snippet pager; block queries are derived from the same filter, so every block
    // uses the caller's parameters plus the settings defaults.
    @Override
    public PageableRequest<SkiResortSnippet> findSkiResortSnippets(final SkiResortFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<SkiResortSnippet>() {
                @Override
                public BaseRequest<List<SkiResortSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadSkiResortSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findSkiResortIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed ski resort pager; only the content loader differs from the snippet variant.
    @Override
    public PageableRequest<SkiResort> findSkiResorts(final SkiResortFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<SkiResort>() {
                @Override
                public BaseRequest<List<SkiResort>> provideRequest(List<String> idList) {
                    return getContentsModule().loadSkiResorts(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findSkiResortIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Offer id search; the query's quantity format decides which settings are loaded first.
    @Override
    public BaseRequest<SearchIdListAnswer> findOfferIds(final OfferFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Offer snippet pager pairing findOfferIds with loadOfferSnippets.
    @Override
    public PageableRequest<OfferSnippet> findOfferSnippets(final OfferFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<OfferSnippet>() {
                @Override
                public BaseRequest<List<OfferSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadOfferSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findOfferIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed offer pager built on the same id provider as the snippet pager.
    @Override
    public PageableRequest<Offer> findOffers(final OfferFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Offer>() {
                @Override
                public BaseRequest<List<Offer>> provideRequest(List<String> idList) {
                    return getContentsModule().loadOffers(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findOfferIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Event id search through the settings-then-search chain.
    @Override
    public BaseRequest<SearchIdListAnswer> findEventIds(final EventFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Event snippet pager; both providers pass the caller's caching options through unchanged.
    @Override
    public PageableRequest<EventSnippet> findEventSnippets(final EventFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<EventSnippet>() {
                @Override
                public BaseRequest<List<EventSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadEventSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findEventIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed event pager resolving each id block with loadEvents.
    @Override
    public PageableRequest<Event> findEvents(final EventFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Event>() {
                @Override
                public BaseRequest<List<Event>> provideRequest(List<String> idList) {
                    return getContentsModule().loadEvents(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findEventIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Hut id search through filterIdsRequest.
    @Override
    public BaseRequest<SearchIdListAnswer> findHutIds(final HutFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Hut snippet pager: ids per block from findHutIds, snippets from loadHutSnippets.
    @Override
    public PageableRequest<HutSnippet> findHutSnippets(final HutFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<HutSnippet>() {
                @Override
                public BaseRequest<List<HutSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadHutSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findHutIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed hut pager; same id side as the snippet pager.
    @Override
    public PageableRequest<Hut> findHuts(final HutFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Hut>() {
                @Override
                public BaseRequest<List<Hut>> provideRequest(List<String> idList) {
                    return getContentsModule().loadHuts(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findHutIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Literature id search through the shared chain.
    @Override
    public BaseRequest<SearchIdListAnswer> findLiteratureIds(final LiteratureFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Literature snippet pager pairing findLiteratureIds with loadLiteratureSnippets.
    @Override
    public PageableRequest<LiteratureSnippet> findLiteratureSnippets(final LiteratureFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<LiteratureSnippet>() {
                @Override
                public BaseRequest<List<LiteratureSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadLiteratureSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findLiteratureIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed literature pager; content for each id block comes from loadLiterature.
    @Override
    public PageableRequest<Literature> findLiterature(final LiteratureFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Literature>() {
                @Override
                public BaseRequest<List<Literature>> provideRequest(List<String> idList) {
                    return getContentsModule().loadLiterature(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findLiteratureIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Lodging id search through filterIdsRequest.
    @Override
    public BaseRequest<SearchIdListAnswer> findLodgingIds(final LodgingFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Lodging snippet pager; its size comes from the filter's count and its id blocks from
    // findLodgingIds.
    @Override
    public PageableRequest<LodgingSnippet> findLodgingSnippets(final LodgingFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<LodgingSnippet>() {
                @Override
                public BaseRequest<List<LodgingSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadLodgingSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findLodgingIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed lodging pager resolving ids with loadLodgings.
    @Override
    public PageableRequest<Lodging> findLodgings(final LodgingFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Lodging>() {
                @Override
                public BaseRequest<List<Lodging>> provideRequest(List<String> idList) {
                    return getContentsModule().loadLodgings(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findLodgingIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Story id search through the settings-then-search chain.
    @Override
    public BaseRequest<SearchIdListAnswer> findStoryIds(final StoryFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Story snippet pager pairing findStoryIds with loadStorySnippets.
    @Override
    public PageableRequest<StorySnippet> findStorySnippets(final StoryFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<StorySnippet>() {
                @Override
                public BaseRequest<List<StorySnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadStorySnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findStoryIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed story pager; only the data provider differs from the snippet variant.
    @Override
    public PageableRequest<Story> findStories(final StoryFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Story>() {
                @Override
                public BaseRequest<List<Story>> provideRequest(List<String> idList) {
                    return getContentsModule().loadStories(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findStoryIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Facility id search through filterIdsRequest.
    @Override
    public BaseRequest<SearchIdListAnswer> findFacilityIds(final FacilityFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Facility snippet pager: each block of ids from findFacilityIds is loaded as snippets.
    @Override
    public PageableRequest<FacilitySnippet> findFacilitySnippets(final FacilityFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<FacilitySnippet>() {
                @Override
                public BaseRequest<List<FacilitySnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadFacilitySnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findFacilityIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed facility pager using loadFacilities for each id block.
    @Override
    public PageableRequest<Facility> findFacilities(final FacilityFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Facility>() {
                @Override
                public BaseRequest<List<Facility>> provideRequest(List<String> idList) {
                    return getContentsModule().loadFacilities(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findFacilityIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Challenge id search through the shared chain.
    @Override
    public BaseRequest<SearchIdListAnswer> findChallengeIds(final ChallengeFilterQuery filter, final CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Challenge snippet pager pairing findChallengeIds with loadChallengeSnippets.
    @Override
    public PageableRequest<ChallengeSnippet> findChallengeSnippets(final ChallengeFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<ChallengeSnippet>() {
                @Override
                public BaseRequest<List<ChallengeSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadChallengeSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findChallengeIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Detailed challenge pager; same id side, content loaded with loadChallenges.
    @Override
    public PageableRequest<Challenge> findChallenges(final ChallengeFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<Challenge>() {
                @Override
                public BaseRequest<List<Challenge>> provideRequest(List<String> idList) {
                    return getContentsModule().loadChallenges(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findChallengeIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // No activity and no quantity format; the four-argument variant fills in METRIC.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, CachingOptions cachingOptions) {
        return loadFilterSettings(type, (String) null, null, cachingOptions);
    }

    // Activity given, quantity format left to the METRIC fallback.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String activity, CachingOptions cachingOptions) {
        return loadFilterSettings(type, activity, null, cachingOptions);
    }

    // Social group id search through filterIdsRequest.
    @Override
    public BaseRequest<SearchIdListAnswer> findSocialGroupIds(SocialGroupFilterQuery filter, CachingOptions cachingOptions) {
        return filterIdsRequest(filter, cachingOptions);
    }

    // Detailed social group pager; id blocks come from findSocialGroupIds and content from
    // loadSocialGroups.
    @Override
    public PageableRequest<SocialGroup> findSocialGroups(final SocialGroupFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<SocialGroup>() {
                @Override
                public BaseRequest<List<SocialGroup>> provideRequest(List<String> idList) {
                    return getContentsModule().loadSocialGroups(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findSocialGroupIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Social group snippet pager sharing the id provider shape of findSocialGroups.
    @Override
    public PageableRequest<SocialGroupSnippet> findSocialGroupSnippets(final SocialGroupFilterQuery filter, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            filter.getCount(),
            new Pager.DataProvider<SocialGroupSnippet>() {
                @Override
                public BaseRequest<List<SocialGroupSnippet>> provideRequest(List<String> idList) {
                    return getContentsModule().loadSocialGroupSnippets(idList, cachingOptions);
                }
            },
            new Pager.IdProvider<SearchIdListAnswer>() {
                @Override
                public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                    return findSocialGroupIds(filter.newBlockQuery(offset, count), cachingOptions);
                }
            }
        );
    }

    // Quantity format given without an activity, so the plain params endpoint is used.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, FilterQuery.QuantityFormat quantityFormat, CachingOptions cachingOptions) {
        return loadFilterSettings(type, (String) null, quantityFormat, cachingOptions);
    }

    // The single place where filter settings are fetched; every other loadFilterSettings overload
    // and every id search ends here. It settles the defaults, tags the caching options per type
    // and activity, and parses the answer as a list of settings.
    @Override
    public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String activity, FilterQuery.QuantityFormat quantityFormat, CachingOptions cachingOptions) {
        // createFilterSettingsRequest reads quantityFormat.mRawValue without a null check, so a
        // missing format must be replaced first; METRIC is the fallback.
        final FilterQuery.QuantityFormat finalQuantityFormat = (quantityFormat == null) ? FilterQuery.QuantityFormat.METRIC : quantityFormat;
        // Without caller options, the settings use their own defaults, which allow a larger
        // max-stale value (86400) than getDefaultCachingOptions (900).
        final CachingOptions finalCachingOptions = (cachingOptions == null) ? getFilterSettingsDefaultCachingOptions() : cachingOptions;
        // The tag joins the class name, the type's raw value, the optional activity and "settings"
        // with colons; for a type value T and activity A it reads
        // "com.zendelix.sdk.api.filter.FilterApi:T:A:settings", and without an activity
        // "...FilterApi:T:settings".
        String tag =
            activity != null ? FilterApi.class.getName().concat(":").concat(type.mRawValue).concat(":").concat(activity).concat(":").concat("settings")
                : FilterApi.class.getName().concat(":").concat(type.mRawValue).concat(":").concat("settings");
        // Builds options from the chosen ones with the tag added; the rest of the chosen options
        // is carried over through newBuilder().
        final CachingOptions cachingOptionsWithTag = finalCachingOptions.newBuilder()
            .tag(tag)
            .build();
        // The type reference makes the base request read the body as a ContentsAnswer of
        // FilterSetting items, yielding the list of settings.
        return createBaseRequest(
            createFilterSettingsRequest(type, activity, finalQuantityFormat),
            new TypeReference<Response<ContentsAnswer<FilterSetting>, FilterSetting>>() {},
            cachingOptionsWithTag
        );
    }

    // Chains two requests. First it loads the filter settings for the query's type with the
    // query's quantity format and the caller's caching options. Then it runs the id search on the
    // query after prepareQuery has applied those settings. Every id method, and through them every
    // pager block, ends here.
    protected BaseRequest<SearchIdListAnswer> filterIdsRequest(final FilterQuery filter, final CachingOptions cachingOptions) {
        final FilterType type = filter.getType();
        // A type is needed both to pick the settings endpoint and to build the filter path in
        // createFilterRequest, so a query without one fails at once instead of producing a
        // request.
        if (type == null) {
            throw new IllegalArgumentException("FilterType must not be removed");
        }
        // No activity is passed, so the settings always come from the plain params endpoint, never
        // the activityscale one.
        return new ChainedRequest<List<FilterSetting>, SearchIdListAnswer>(loadFilterSettings(type, null, filter.getQuantityFormat(), cachingOptions)) {
            @Override
            public BaseRequest<SearchIdListAnswer> with(List<FilterSetting> filterSettings) {
                // Runs once the settings have arrived; the prepared query is held in a final local
                // so the transform below can attach it to the answer.
                final FilterQuery filterQuery = prepareQuery(filter, filterSettings);
                // The search itself gets the caller's caching options as given, not the settings
                // defaults. It is wrapped as a single-result request before the transform runs.
                return new TransformRequest<SearchIdListAnswer, SearchIdListAnswer>(
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createFilterRequest(filterQuery),
                            new TypeReference<Response<SearchIdListAnswer, SearchIdListAnswer>>() {},
                            cachingOptions
                        )
                    )
                ) {
                    @Override
                    public SearchIdListAnswer to(SearchIdListAnswer requestObject) {
                        // Records the prepared query on the answer, so callers can see which
                        // defaults and coordinates were actually sent.
                        return requestObject.newBuilder()
                            .usedQuery(filterQuery)
                            .build();
                    }
                };
            }
        };
    }

    // Fetches the contents module from the OABase on each call and sets this API's configuration
    // on it before returning it, so pager content loads use the same configuration as the filter
    // searches.
    private ContentsModule getContentsModule() {
        ContentsModule module = getOA().contents();
        module.setConfiguration(getConfiguration());
        return module;
    }

    // Applies the server's filter settings to a query in two passes. The first adds default values
    // for parameters the caller neither set nor removed. The second checks whether any selected
    // value depends on a location, which decides whether latitude and longitude are stripped, kept
    // or filled in. Every change goes through newBuilder().build(), and query is reassigned to
    // each rebuilt instance.
    private FilterQuery prepareQuery(FilterQuery filterQuery, List<FilterSetting> filterSettings) {
        FilterQuery query = filterQuery;

        // Set by the second pass as soon as one location-dependent value is found selected;
        // nothing resets it.
        boolean requiresGeoCoding = false;

        for (FilterSetting setting : filterSettings) {
            // A parameter the caller removed counts as present, so removing it also keeps its
            // default from coming back. This flag is computed once per setting and is not updated
            // by the defaults added in the inner loop.
            boolean containsValue = query.getRemovedParameters()
                .contains(setting.getName()) || query.getParameters()
                .containsKey(setting.getName());

            // search filter value in UI values, for setting default values
            for (FilterValue filterValue : setting.getUI()
                .getValues()) {
                // only set default values in case there is no value
                if (filterValue.isDefault() && !containsValue) {
                    // Multi-value settings collect defaults instead of replacing the parameter.
                    if (setting.getFilter()
                        .getType() == Parameter.Type.MULTI_VALUE) {
                        query = query.newBuilder()
                            .addMultiValueParameterValue(setting.getName(), filterValue.getValue())
                            .build();
                        // continue keeps scanning, so every default value of a multi-value setting
                        // is added; with UI values A, B (default) and C (default), both B and C
                        // end up in the query.
                        continue;
                    }
                    // Single-value settings overwrite the parameter with the default value.
                    query = query.newBuilder()
                        .set(setting.getName(), filterValue.getValue())
                        .build();
                    // break stops at the first default, so with B and C both marked default on a
                    // single-value setting, only B is set.
                    break;
                }
            }
        }

        // This pass reads the query after the defaults were applied, so a location-dependent value
        // that arrived as a default also triggers geocoding.
        for (FilterSetting setting : filterSettings) {
            for (FilterValue filterValue : setting.getUI()
                .getValues()) {
                // Only values flagged as needing a location matter here; all others are skipped.
                if (filterValue.isWithLocation()) {
                    final boolean isContainingValue;
                    if (setting.getFilter()
                        .getType() == Parameter.Type.MULTI_VALUE) {
                        Set<String> stringValuesSet = query.getStringValuesSet(setting.getName());
                        // A multi-value parameter that is absent gives a null set, which counts as
                        // not containing the value.
                        isContainingValue = (stringValuesSet != null) && stringValuesSet.contains(filterValue.getValue());
                    } else {
                        // equals returns false for a null argument, so a single-value setting
                        // missing from the query does not count as selected.
                        isContainingValue = filterValue.getValue()
                            .equals(query.getStringValue(setting.getName()));
                    }
                    if (isContainingValue) {
                        requiresGeoCoding = true;
                    }
                }
            }
        }

        // With no location-dependent value selected, coordinates are stripped even when the caller
        // supplied them.
        if (!requiresGeoCoding) {
            query = query.newBuilder()
                .remove(FilterQuery.ParameterName.LATITUDE.mRawValue)
                .remove(FilterQuery.ParameterName.LONGITUDE.mRawValue)
                .build();
        } else if (getConfiguration().getLocationDataSource() != null) {
            // Coordinates already in the query are kept only when both are present.
            boolean containsLatitude = query.getParameters()
                .containsKey(FilterQuery.ParameterName.LATITUDE.mRawValue);
            boolean containsLongitude = query.getParameters()
                .containsKey(FilterQuery.ParameterName.LONGITUDE.mRawValue);
            // With only one of the two present, the location source is asked and both are
            // overwritten; if no location source is configured, the query keeps whatever
            // coordinates it had.
            if (!containsLatitude || !containsLongitude) {
                ApiLocation location = getConfiguration().getLocationDataSource()
                    .queryLocation();
                // A null location leaves the query as it was, and the search still runs.
                if (location != null) {
                    query = query.newBuilder()
                        .set(FilterQuery.ParameterName.LATITUDE.mRawValue, location.getLatitude())
                        .set(FilterQuery.ParameterName.LONGITUDE.mRawValue, location.getLongitude())
                        .build();
                }
            }
        }

        // The result may be the caller's own query object when no default, removal or coordinate
        // change applied.
        return query;
    }

    // Builds a GET on filter/<type raw value> below the base URI, with every query parameter
    // appended by appendAsParams.
    private Request createFilterRequest(FilterQuery filterQuery) {
        return createHttpGet(filterQuery.appendAsParams(getBaseUriBuilder().appendPath("filter")
            .appendPath(filterQuery.getType().mRawValue)));
    }

    private Request createFilterSettingsRequest(FilterType filterType, String activity, FilterQuery.QuantityFormat quantityFormat) {
        // Rejects a null type before its raw value is read for the path.
        if (filterType == null) {
            throw new IllegalArgumentException("FilterType must not be null");
        }
        // The quantity format is appended as a query parameter on both endpoints; the caller must
        // supply a non-null value, which loadFilterSettings ensures.
        UriBuilder builder = getBaseUriBuilder().appendPath("filter")
            .appendPath(filterType.mRawValue)
            .appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);

        // With an activity, the path continues with activityscale/params and the activity is sent
        // as a query parameter; without one it ends at params.
        if (activity != null) {
            return createHttpGet(builder.appendPath("activityscale")
                .appendPath("params")
                .appendQueryParameter("activity", activity));
        } else {
            return createHttpGet(builder.appendPath("params"));
        }
    }

    // Overrides the base default with a max-stale of 900 and the UPDATE policy; the settings
    // request does not use it and has its own defaults below.
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE)
            .build();
    }

    // Called only from loadFilterSettings when the caller passes no caching options; it keeps the
    // UPDATE policy but uses a max-stale of 86400.
    private CachingOptions getFilterSettingsDefaultCachingOptions() {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE)
            .build();
    }

}

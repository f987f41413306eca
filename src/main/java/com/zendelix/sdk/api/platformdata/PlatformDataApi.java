/*
 * Builds the requests for the platform's reference-data endpoints and returns them as BaseRequest
 * objects without running them. Most loaders send a GET to a path under platform/data. Each pairs
 * it with a Jackson TypeReference that names a nested answer class, and that class picks the list
 * out of the JSON key it expects. Each loader also passes caching options. Overloads without
 * options pass null, which the two-argument versions mostly replace with
 * getDefaultCachingOptions() tagged by class name and path. Knowledge-page lookups use their own
 * shorter-lived default, and single-page lookups wrap one id into the list request and reduce its
 * result to one item.
 */
package com.zendelix.sdk.api.platformdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MediaValue;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.platformdata.CoordinateGrid;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.platformdata.ResolvableView;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.net.URI;
import java.util.List;

import okhttp3.Request;

/**
 * Each public loader only assembles a request; createBaseRequest, inherited from BaseApi, combines
 * the HTTP request, the response type and the caching options.
 */
public class PlatformDataApi extends BaseApi implements PlatformDataModule {

	/**
	 * Each constant is both the last URL path segment and the suffix of the cache tag built in
	 * getDefaultCachingOptions(options, suffix); tags and resolvable views also append ":" plus
	 * the category to that suffix.
	 */
	private static final String PATH_FAVORED_SPORTS = "favoredSports";
	private static final String PATH_OUTDOOR_QUALIFICATIONS = "outdoorQualifications";
	private static final String PATH_IMAGE_LICENSES = "imageLicenses";
	private static final String PATH_TOURISTIC_WAYS = "touristicWays";
	private static final String PATH_COUNTRIES = "countries";
	private static final String PATH_COUNTRY_CODES = "countryCodes";
	private static final String PATH_LANGUAGES = "languages";
	private static final String PATH_POLES = "poles";
	private static final String PATH_MOUNTINGS = "mountings";
	private static final String PATH_FOOTINGS = "footings";
	private static final String PATH_REACHABILITIES = "reachabilities";
	private static final String PATH_RESOLVABLE_VIEWS = "resolvableViews";
	private static final String PATH_WAYPOINT_ICONS = "waypointIcons";
	private static final String PATH_TAGS = "tags";
	private static final String PATH_FLIGHT_VIDEO_AUDIO = "flightVideoAudios";
	private static final String PATH_COORDINATE_GRIDS = "coordinateGrids";

	public PlatformDataApi(final OABase oa, final Configuration configuration) {
		super(oa, configuration);
	}

	/**
	 * The one-argument overloads all delegate with null options; most two-argument versions swap
	 * null for defaults, but convertCoordinate hands the null on to createBaseRequest unchanged.
	 */
	@Override
	public BaseRequest<List<CategoryTree>> loadFavoredSports() {
		return loadFavoredSports(null);
	}

	@Override
	public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications() {
		return loadOutdoorQualifications(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadImageLicenses() {
		return loadImageLicenses(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadTouristicWays() {
		return loadTouristicWays(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountries() {
		return loadCountries(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountryCodes() {
		return loadCountryCodes(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadLanguages() {
		return loadLanguages(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadPoles() {
		return loadPoles(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadMountings() {
		return loadMountings(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadFootings() {
		return loadFootings(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadReachabilities() {
		return loadReachabilities(null);
	}

	/**
	 * A null category is not checked here; createTagsRequest throws IllegalArgumentException for
	 * it when the two-argument version builds the request.
	 */
	@Override
	public BaseRequest<List<TagGroup>> loadTags(final String category) {
		return loadTags(category, null);
	}

	@Override
	public BaseRequest<List<ResolvableView>> loadResolvableViews(final String category) {
		return loadResolvableViews(category, null);
	}

	@Override
	public BaseRequest<KnowledgePage> lookupKnowledgePage(final String pageId) {
		return lookupKnowledgePage(pageId, null);
	}

	@Override
	public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(final List<String> pageIds) {
		return lookupKnowledgePages(pageIds, null);
	}

	@Override
	public BaseRequest<List<WaypointIcon>> loadWaypointIcons() {
		return loadWaypointIcons(null);
	}

	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(final ApiLocation coordinate) {
		return convertCoordinate(coordinate, null);
	}

	@Override
	public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(final String pageId) {
		return lookupKnowledgePageSnippet(pageId, null);
	}

	@Override
	public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(final List<String> pageIds) {
		return lookupKnowledgePageSnippets(pageIds, null);
	}

	@Override
	public BaseRequest<List<MediaValue>> loadFlightVideoAudios() {
		return loadFlightVideoAudios(null);
	}

	@Override
	public BaseRequest<List<CoordinateGrid>> loadCoordinateGrids() {
		return loadCoordinateGrids(null);
	}

	/**
	 * FavoredSportsAnswer reads the "favoredSports" key, so the returned list holds the category
	 * trees from that key.
	 */
	@Override
	public BaseRequest<List<CategoryTree>> loadFavoredSports(final CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_FAVORED_SPORTS),
			new TypeReference<Response<FavoredSportsAnswer, CategoryTree>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_FAVORED_SPORTS));
	}

	@Override
	public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications(final CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_OUTDOOR_QUALIFICATIONS),
			new TypeReference<Response<OutdoorQualificationsAnswer, OutdoorQualificationCountry>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_OUTDOOR_QUALIFICATIONS));
	}

	/**
	 * This loader and the eight below share loadPlatformDataObjects, because one ObjectAnswer
	 * builder accepts any of their JSON keys.
	 */
	@Override
	public BaseRequest<List<PlatformDataObject>> loadImageLicenses(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_IMAGE_LICENSES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadTouristicWays(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_TOURISTIC_WAYS, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountries(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_COUNTRIES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountryCodes(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_COUNTRY_CODES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadLanguages(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_LANGUAGES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadPoles(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_POLES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadMountings(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_MOUNTINGS, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadFootings(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_FOOTINGS, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadReachabilities(final CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_REACHABILITIES, cachingOptions);
	}

	/**
	 * The cache tag includes the category, so results for different categories are tagged apart. A
	 * null category throws in createResolvableViewsRequest before the tag is built, because Java
	 * evaluates the arguments left to right.
	 */
	@Override
	public BaseRequest<List<ResolvableView>> loadResolvableViews(final String category, final CachingOptions cachingOptions) {
		return createBaseRequest(
			createResolvableViewsRequest(category),
			new TypeReference<Response<ResolvableViewsAnswer, ResolvableView>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_RESOLVABLE_VIEWS + ":" + category));
	}

	@Override
	public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(final String pageId,
																		final CachingOptions cachingOptions) {
		// The id is wrapped into a one-element list and sent through the plural lookup;
		// createSingleResultRequest then turns that list request into one for a single snippet.
		return RequestFactory.createSingleResultRequest(lookupKnowledgePageSnippets(CollectionUtils.wrap(pageId), cachingOptions));
	}

	@Override
	public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(final List<String> pageIds,
																			   CachingOptions cachingOptions) {
		// Only a null argument gets this default: maxStale 86400 with background updating. Unlike
		// getDefaultCachingOptions(options, suffix), no tag is added, and caller-supplied options
		// are passed on as they are.
		if (cachingOptions == null) {
			cachingOptions = CachingOptions.builder()
				.maxStale(86400)
				.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
				.build();
		}

		// DisplayOption.SNIPPET sets the display query parameter, and KnowledgePagesAnswer reads
		// the "pages" key typed as KnowledgePageSnippet.
		return createBaseRequest(
			createLookupKnowledgesPageRequest(pageIds, DisplayOption.SNIPPET),
			new TypeReference<Response<KnowledgePagesAnswer<KnowledgePageSnippet>, KnowledgePageSnippet>>() {},
			cachingOptions);
	}

	@Override
	public BaseRequest<KnowledgePage> lookupKnowledgePage(final String pageId, final CachingOptions cachingOptions) {
		// Uses the same single-id wrapping as lookupKnowledgePageSnippet, but goes through the
		// verbose plural lookup.
		return RequestFactory.createSingleResultRequest(lookupKnowledgePages(CollectionUtils.wrap(pageId), cachingOptions));
	}

	@Override
	public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(final List<String> pageIds,
																 CachingOptions cachingOptions) {
		if (cachingOptions == null) {
			cachingOptions = CachingOptions.builder()
				.maxStale(86400)
				.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
				.build();
		}

		// The same endpoint as the snippet lookup, but with DisplayOption.VERBOSE; the
		// TypeReference makes the "pages" entries deserialize as full KnowledgePage objects.
		return createBaseRequest(
			createLookupKnowledgesPageRequest(pageIds, DisplayOption.VERBOSE),
			new TypeReference<Response<KnowledgePagesAnswer<KnowledgePage>, KnowledgePage>>() {},
			cachingOptions);
	}

	@Override
	public BaseRequest<List<WaypointIcon>> loadWaypointIcons(final CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_WAYPOINT_ICONS),
			new TypeReference<Response<WaypointIconsAnswer, WaypointIcon>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_WAYPOINT_ICONS));
	}

	/**
	 * The coordinate must not be null, because its latitude and longitude are read at once. The
	 * caching options go through without any default or tag.
	 */
	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(final ApiLocation coordinate,
																final CachingOptions cachingOptions) {
		return createBaseRequest(
			createConvertCoordinateRequest(coordinate.getLatitude(), coordinate.getLongitude()),
			new TypeReference<Response<ContentsAnswer<CoordinatesItem>, CoordinatesItem>>() {},
			cachingOptions);
	}

	/**
	 * Only builds a URL string under platform/iconfont and sends nothing; the query adds its own
	 * parameters, and a null URI from build() gives a null result.
	 */
	@Override
	public String iconFontIconUrl(final IconFontIconQuery query) {
		final UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("iconfont");

		final URI uri = query.appendAsParams(uriBuilder).build();
		return uri == null ? null : uri.toString();
	}

	/**
	 * Like loadResolvableViews, the tag is "tags:" plus the category, so each category gets its
	 * own tag, and a null category throws before any tag is built.
	 */
	@Override
	public BaseRequest<List<TagGroup>> loadTags(final String category,
												final CachingOptions cachingOptions) {
		return createBaseRequest(
			createTagsRequest(category),
			new TypeReference<Response<TagsAnswer, TagGroup>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_TAGS + ":" + category));
	}

	@Override
	public BaseRequest<List<MediaValue>> loadFlightVideoAudios(final CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_FLIGHT_VIDEO_AUDIO),
			new TypeReference<Response<FlightVideoAudioAnswer, MediaValue>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_FLIGHT_VIDEO_AUDIO));
	}

	@Override
	public BaseRequest<List<CoordinateGrid>> loadCoordinateGrids(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_COORDINATE_GRIDS),
			new TypeReference<Response<CoordinateGridAnswer, CoordinateGrid>>() {},
			getDefaultCachingOptions(cachingOptions, PATH_COORDINATE_GRIDS));
	}

	/**
	 * The path picks both the endpoint and the cache tag. For example, "poles" requests
	 * platform/data/poles and gets the suffix "poles". ObjectAnswer then takes the list from
	 * whichever matching key the response carries.
	 */
	private BaseRequest<List<PlatformDataObject>> loadPlatformDataObjects(final String path, final CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(path),
			new TypeReference<Response<ObjectAnswer, PlatformDataObject>>() {},
			getDefaultCachingOptions(cachingOptions, path));
	}

	/**
	 * Appends three segments to the base URI, so the path "countries" gives
	 * <base>/platform/data/countries with no query parameters.
	 */
	private Request createPlatformDataRequest(final String path) {
		return createHttpGet(getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath(path));
	}

	/**
	 * Rejects a null category before any URI is built. The category is sent as a query parameter,
	 * so the request for "x" ends in platform/data/tags?category=x.
	 */
	private Request createTagsRequest(final String category) {
		if (category == null) {
			throw new IllegalArgumentException("CategoryId must not be null");
		}

		final UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath(PATH_TAGS);
		uriBuilder.appendQueryParameter("category", category);
		return createHttpGet(uriBuilder);
	}

	/**
	 * Same shape as createTagsRequest, with the resolvableViews path and the same null check and
	 * message.
	 */
	private Request createResolvableViewsRequest(final String category) {
		if (category == null) {
			throw new IllegalArgumentException("CategoryId must not be null");
		}

		final UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath(PATH_RESOLVABLE_VIEWS);
		uriBuilder.appendQueryParameter("category", category);
		return createHttpGet(uriBuilder);
	}

	/**
	 * All ids are joined with "," into one path segment, so ids a and b give
	 * platform/knowledgepage/lookup/a,b, followed by the raw display value as the display
	 * parameter.
	 */
	private Request createLookupKnowledgesPageRequest(final List<String> pageIds, final DisplayOption displayOption) {
		return createHttpGet(getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("knowledgepage")
			.appendPath("lookup")
			.appendPath(UriBuilder.joinTokens(",", pageIds))
			.appendQueryParameter("display", displayOption.getRawValue()));
	}

	/**
	 * Double.toString formats the values, so a latitude of 47.5 is sent as lat=47.5.
	 */
	private Request createConvertCoordinateRequest(double latitude, double longitude) {
		return createHttpGet(getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("coordinates")
			.appendPath("convert")
			.appendQueryParameter("lat", Double.toString(latitude))
			.appendQueryParameter("lng", Double.toString(longitude)));
	}

	/**
	 * Returns a new options object on each call: maxStale 1209600 with background updating and no
	 * tag. The private overload uses it whenever the caller passes null.
	 */
	@Override
	public CachingOptions getDefaultCachingOptions() {
		return CachingOptions.builder()
			.maxStale(1209600)
			.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
			.build();
	}

	/**
	 * Starts from the caller's options or, when they are null, the defaults, and adds the tag
	 * through newBuilder(). Because getClass() is used, the tag follows the runtime class;
	 * loadPoles on a PlatformDataApiX tags
	 * "com.zendelix.sdk.api.platformdata.PlatformDataApiX:poles".
	 */
	private CachingOptions getDefaultCachingOptions(final CachingOptions options, final String suffix) {
		return (options != null ? options : getDefaultCachingOptions()).newBuilder()
			.tag(getClass().getName() + ":" + suffix)
			.build();
	}

	/**
	 * Wrapper class for a JSON array of category trees.
	 */
	static class FavoredSportsAnswer extends ContentsAnswer<CategoryTree> {

		/**
		 * Jackson calls this constructor with the "favoredSports" and "errors" values of the
		 * response object.
		 */
		@JsonCreator
		public FavoredSportsAnswer(
			@JsonProperty("favoredSports") List<CategoryTree> favoredSports,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(favoredSports, errors);
		}

	}

	/**
	 * Wrapper class for a JSON array of outdoor qualifications.
	 */
	static class OutdoorQualificationsAnswer extends ContentsAnswer<OutdoorQualificationCountry> {

		/**
		 * Jackson fills the list from the "outdoorQualifications" key and passes the "errors" list
		 * on alongside it.
		 */
		@JsonCreator
		public OutdoorQualificationsAnswer(
			@JsonProperty("outdoorQualifications") List<OutdoorQualificationCountry> outdoorQualifications,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(outdoorQualifications, errors);
		}

	}

	/**
	 * Wrapper class for a JSON array of waypoint icons.
	 */
	static class WaypointIconsAnswer extends ContentsAnswer<WaypointIcon> {

		/**
		 * The list comes from the "waypointIcons" key and the errors from "errors", matching the
		 * TypeReference used in loadWaypointIcons.
		 */
		@JsonCreator
		public WaypointIconsAnswer(
			@JsonProperty("waypointIcons") List<WaypointIcon> waypointIcons,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(waypointIcons, errors);
		}

	}

	/**
	 * Wrapper class for a JSON array of tag groups
	 */
	static class TagsAnswer extends ContentsAnswer<TagGroup> {

		/**
		 * The "tags" list and the "errors" list are passed straight to ContentsAnswer.
		 */
		public TagsAnswer(
			@JsonProperty("tags") List<TagGroup> tags,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(tags, errors);
		}

	}

	/**
	 * Wrapper class for a simple JSON array
	 */
	@JsonDeserialize(builder = ObjectAnswer.Builder.class)
	static class ObjectAnswer extends ContentsAnswer<PlatformDataObject> {

		/**
		 * Jackson reaches this constructor only through Builder.build(), after the key-specific
		 * setters have stored the list and the errors.
		 */
		private ObjectAnswer(final Builder builder) {
			super(builder.mObjects, builder.mErrors);
		}

		/**
		 * Every key-specific setter writes the same mObjects field, which lets one answer type
		 * serve nine endpoints. If a payload carried two of these keys, the setter applied last
		 * would win.
		 */
		public static class Builder {
			private List<PlatformDataObject> mObjects;
			private List<BaseAnswer.Error> mErrors;

			/**
			 * Jackson instantiates the builder through this no-argument constructor before
			 * applying the annotated setters.
			 */
			public Builder() {
			}

			@JsonProperty("errors")
			public Builder errors(final List<BaseAnswer.Error> errors) {
				mErrors = errors;
				return this;
			}

			@JsonProperty("imageLicenses")
			public Builder imageLicenses(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("touristicWays")
			public Builder touristicWays(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("countries")
			public Builder countries(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("countryCodes")
			public Builder countryCodes(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("languages")
			public Builder languages(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("poles")
			public Builder poles(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("mountings")
			public Builder mountings(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("footings")
			public Builder footings(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			@JsonProperty("reachabilities")
			public Builder reachabilities(final List<PlatformDataObject> platformData) {
				mObjects = platformData;
				return this;
			}

			/**
			 * Jackson's builder-based deserialization calls a method named build by default once
			 * all properties are set.
			 */
			public ObjectAnswer build() {
				return new ObjectAnswer(this);
			}
		}
	}

	/**
	 * Wrapper class for a JSON array of resolvable views
	 */
	@JsonDeserialize(builder = ResolvableViewsAnswer.Builder.class)
	static class ResolvableViewsAnswer extends ContentsAnswer<ResolvableView> {

		private ResolvableViewsAnswer(final Builder builder) {
			super(builder.mResolvableViews, builder.mErrors);
		}

		static class Builder {
			private List<ResolvableView> mResolvableViews;
			private List<BaseAnswer.Error> mErrors;

			public Builder() {
			}

			@JsonProperty("errors")
			public Builder errors(final List<BaseAnswer.Error> errors) {
				mErrors = errors;
				return this;
			}

			@JsonProperty("resolvableViews")
			public Builder resolvableViews(final List<ResolvableView> resolvableViews) {
				mResolvableViews = resolvableViews;
				return this;
			}

			public ResolvableViewsAnswer build() {
				return new ResolvableViewsAnswer(this);
			}

		}

	}

	/**
	 * Wrapper class for a JSON array of knowledge pages
	 */
	static class KnowledgePagesAnswer<T extends KnowledgePageSnippet> extends ContentsAnswer<T> {

		/**
		 * T is bounded by KnowledgePageSnippet, so the snippet and verbose lookups share this
		 * class; the TypeReference at each call site fixes the element type of "pages".
		 */
		@JsonCreator
		public KnowledgePagesAnswer(
			@JsonProperty("pages") List<T> knowledgePages,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(knowledgePages, errors);
		}

	}

	/**
	 * Wrapper class for a JSON array of flight video audios
	 */
	static class FlightVideoAudioAnswer extends ContentsAnswer<MediaValue> {

		/**
		 * The "flightVideoAudios" entries become MediaValue items, matching loadFlightVideoAudios.
		 */
		@JsonCreator
		public FlightVideoAudioAnswer(
			@JsonProperty("flightVideoAudios") List<MediaValue> flightVideoAudios,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(flightVideoAudios, errors);
		}

	}

	/**
	 * Wraps the "coordinateGrids" list and the "errors" list of the response returned for
	 * loadCoordinateGrids.
	 */
	static class CoordinateGridAnswer extends ContentsAnswer<CoordinateGrid> {

		@JsonCreator
		public CoordinateGridAnswer(
			@JsonProperty("coordinateGrids") List<CoordinateGrid> coordinateGrids,
			@JsonProperty("errors") List<BaseAnswer.Error> errors) {
			super(coordinateGrids, errors);
		}

	}

}

/*
 * Declares the platform data lookups, each returning a BaseRequest typed with what it loads,
 * except iconFontIconUrl, which returns a String at once. Every request method has an overload
 * that also takes CachingOptions. Knowledge pages and their snippets can each be looked up by one
 * id or by a list of ids.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.IconFontIconQuery;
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
import java.util.List;

/**
 * Loads the platform data shared by all projects: category trees, licences, countries, tags,
 * knowledge pages, waypoint icons and coordinate conversions.
 */
public interface PlatformDataModule extends BaseModule {

    /**
     * Sports come as a list of CategoryTree, the same tree type that RoutingModule.loadTree
     * returns.
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports();

    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications();

    /**
     * This method and the next eight all yield List<PlatformDataObject>, so only the method that
     * was called tells the lists apart.
     */
    BaseRequest<List<PlatformDataObject>> loadImageLicenses();

    BaseRequest<List<PlatformDataObject>> loadTouristicWays();

    BaseRequest<List<PlatformDataObject>> loadCountries();

    BaseRequest<List<PlatformDataObject>> loadCountryCodes();

    BaseRequest<List<PlatformDataObject>> loadLanguages();

    BaseRequest<List<PlatformDataObject>> loadPoles();

    BaseRequest<List<PlatformDataObject>> loadMountings();

    BaseRequest<List<PlatformDataObject>> loadFootings();

    BaseRequest<List<PlatformDataObject>> loadReachabilities();

    /**
     * Takes a category string, as loadResolvableViews does; its CachingOptions overload sits near
     * the end of the interface.
     */
    BaseRequest<List<TagGroup>> loadTags(String category);

    BaseRequest<List<ResolvableView>> loadResolvableViews(String category);

    /**
     * Knowledge pages come in four forms: one full page or a list of full pages here, and one
     * snippet or a list of snippets further down, each keyed by page id.
     */
    BaseRequest<KnowledgePage> lookupKnowledgePage(String pageId);

    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(List<String> pageIds);

    /**
     * OAGlideModule hands this module to WaypointIconLoaderFactory, which it registers as the
     * loader of OAWaypointIcon models.
     */
    BaseRequest<List<WaypointIcon>> loadWaypointIcons();

    /**
     * Takes a single location but yields a list of CoordinatesItem.
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation coordinate);

    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(String pageId);

    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(List<String> pageIds);

    BaseRequest<List<MediaValue>> loadFlightVideoAudios();

    BaseRequest<List<CoordinateGrid>> loadCoordinateGrids();

    /**
     * Apart from iconFontIconUrl, each member from here on repeats an earlier request with
     * CachingOptions added.
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports(CachingOptions cachingOptions);

    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadImageLicenses(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadTouristicWays(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadCountries(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadCountryCodes(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadLanguages(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadPoles(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadMountings(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadFootings(CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadReachabilities(CachingOptions cachingOptions);

    BaseRequest<List<ResolvableView>> loadResolvableViews(String category, CachingOptions cachingOptions);

    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(String pageId, CachingOptions cachingOptions);

    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(List<String> pageIds, CachingOptions cachingOptions);

    BaseRequest<KnowledgePage> lookupKnowledgePage(String pageId, CachingOptions cachingOptions);

    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(List<String> pageIds, CachingOptions cachingOptions);

    BaseRequest<List<WaypointIcon>> loadWaypointIcons(CachingOptions cachingOptions);

    BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation coordinate, CachingOptions cachingOptions);

    /**
     * The only member that returns a String instead of a BaseRequest, and it has no CachingOptions
     * overload.
     */
    String iconFontIconUrl(IconFontIconQuery query);

    BaseRequest<List<TagGroup>> loadTags(String category, CachingOptions cachingOptions);

    BaseRequest<List<MediaValue>> loadFlightVideoAudios(CachingOptions cachingOptions);

    /**
     * Completes the CachingOptions pairs; the plain loadCoordinateGrids is declared above.
     */
    BaseRequest<List<CoordinateGrid>> loadCoordinateGrids(CachingOptions cachingOptions);
}


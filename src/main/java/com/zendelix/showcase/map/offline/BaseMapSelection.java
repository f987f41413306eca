/*
 * Turns one chosen base map, its optional style, the selected overlays and two language codes into
 * tile sources, tile-URL royalty patterns and a processed style JSON. getTileSources is the
 * central step: the vector, raster and satellite getters, getRoyaltiesByUrl, hasCustomSources and
 * toStyleJson all rebuild their result from it on every call. A selection also round-trips through
 * a local URL. buildLocalUrl writes the language codes, base map name, style name and overlay
 * names as query parameters, and fromUrl reads them back through an OfflineMapSelector. equals and
 * hashCode compare the same values, and the hash also forms the URL path.
 */
package com.zendelix.showcase.map.offline;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapRasterConfiguration;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.livedata.MapContentLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

public class BaseMapSelection {

    private final String projectId;
    private final String languageCode;
    private final String fallbackLanguageCode;

    private final BaseMap baseMap;
    private final BaseMapStyle baseMapStyle;
    private final List<BaseMapOverlay> overlays;

    public BaseMapSelection(Context context, String languageCode, String fallbackLanguageCode, BaseMap baseMap, BaseMapStyle baseMapStyle, List<BaseMapOverlay> overlays) {
        // The project id replaces "{project}" in every raster template URL built by
        // buildRasterSources.
        this.projectId = context.getString(R.string.app__project_id);
        this.baseMap = baseMap;
        this.baseMapStyle = baseMapStyle;
        this.overlays = CollectionUtils.safeCopy(overlays);
        this.languageCode = languageCode;
        this.fallbackLanguageCode = fallbackLanguageCode;
    }

    public void onMapReady(MapboxMap mapboxMap, Context context) {
    }

    public BaseMap getBaseMap() {
        return baseMap;
    }

    public BaseMapStyle getBaseMapStyle() {
        return baseMapStyle;
    }

    public BaseMapStyle.Name getStyleName() {
        return baseMapStyle != null ? baseMapStyle.getStyleName() : null;
    }

    public List<BaseMapOverlay> getOverlays() {
        return overlays;
    }

    /**
     * The LinkedHashSet keeps selection order and drops duplicate and null names. That order flows
     * into the "overlays" query value and into equals and hashCode, so reordering the same
     * overlays changes the URL and breaks equality.
     */
    public Set<BaseMapOverlay.Name> getOverlayNames() {
        Set<BaseMapOverlay.Name> overlayNames = new LinkedHashSet<>();

        for (BaseMapOverlay baseMapOverlay : getOverlays()) {
            if (baseMapOverlay != null && baseMapOverlay.getOverlayName() != null) {
                overlayNames.add(baseMapOverlay.getOverlayName());
            }
        }

        return overlayNames;
    }

    public String getTitle() {
        return baseMap.getTitle();
    }

    /**
     * Collects attributions from the base map, the style if present and each selected overlay. The
     * HashSet collapses duplicates and keeps no order. baseMap must be non-null.
     */
    public Set<AttributionEntry> getAttributions() {
        Set<AttributionEntry> attributions = new HashSet<>();

        attributions.addAll(baseMap.getAttributions());

        if (baseMapStyle != null) {
            attributions.addAll(baseMapStyle.getAttributions());
        }

        for (BaseMapOverlay baseMapOverlay : getOverlays()) {
            attributions.addAll(baseMapOverlay.getAttributions());
        }

        return attributions;
    }

    public MapStyleFile getStyleFile() {
        return MapStyleFile.fromName(baseMap.getStyleFile());
    }

    public boolean usesDarkStyle(Context context) {
        return isSeasonalStyleActive(context) || getStyleName() == BaseMapStyle.Name.HYBRID;
    }

    /**
     * Only SUMMER and WINTER styles can be seasonal-dark, and only while developer settings exist
     * with both developer mode and the dark map theme switched on.
     */
    private boolean isSeasonalStyleActive(Context context) {
        if (getStyleName() == BaseMapStyle.Name.SUMMER
                || getStyleName() == BaseMapStyle.Name.WINTER) {
            DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(context);
            return developerSettings != null && developerSettings.isDeveloperMode() && developerSettings.isDarkMapTheme();
        }
        return false;
    }

    /**
     * A raster or missing base map yields NONE. A vector map yields HYBRID for the hybrid style
     * and BASE otherwise, including when there is no style.
     */
    private StyleLayerFilter.StyleGroup resolveLayerMode() {
        BaseMap baseMap = getBaseMap();
        if (baseMap == null || baseMap.getMapType() == BaseMap.MapType.RASTER) {
            return StyleLayerFilter.StyleGroup.NONE;
        }
        return getStyleName() == BaseMapStyle.Name.HYBRID
                ? StyleLayerFilter.StyleGroup.HYBRID
                : StyleLayerFilter.StyleGroup.BASE;
    }

    @NonNull
    public List<MapSource> getTileSources() {
        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return new ArrayList<>();
        }

        List<BaseMap.Source> baseMapSources = baseMap.getSources();

        List<MapSource> tileSources = new ArrayList<>();

        switch (baseMap.getMapType()) {
            case VECTOR:
                tileSources.addAll(wrapSources(baseMapSources));
                break;
            case RASTER:
                // Raster configurations from the selected style take precedence over the base
                // map's own raster list.
                if (baseMapStyle != null) {
                    tileSources.addAll(buildRasterSources(
                            projectId,
                            baseMapStyle.getRaster(), RasterSource.LayerPosition.BOTTOM, baseMap
                    ));
                } else {
                    tileSources.addAll(buildRasterSources(
                            projectId,
                            baseMap.getRaster(), RasterSource.LayerPosition.BOTTOM, baseMap
                    ));
                }
                // A raster map may also carry vector sources; they are added after the bottom
                // raster layer.
                if (!baseMapSources.isEmpty()) {
                    tileSources.addAll(wrapSources(baseMapSources));
                }
                break;
        }

        Set<BaseMapOverlay.Name> selectedOverlays = getOverlayNames();

        // Walks the base map's overlay list and matches by name against the selection. An overlay
        // selected but absent from that list adds nothing, and the order follows the base map's
        // list.
        for (BaseMapOverlay baseMapOverlay : baseMap.getOverlays()) {
            if (baseMapOverlay.getRaster() != null
                    && !baseMapOverlay.getRaster().isEmpty()
                    && selectedOverlays.contains(baseMapOverlay.getOverlayName())) {
                tileSources.addAll(buildRasterSources(
                        projectId,
                        baseMapOverlay.getRaster(), RasterSource.LayerPosition.TOP, baseMap
                ));
            }
        }

        // resolveLayerMode returns HYBRID only for vector maps, so the satellite source always
        // comes after the vector wrapper.
        if (resolveLayerMode() == StyleLayerFilter.StyleGroup.HYBRID) {
            tileSources.add(MapSource.createSatelliteSource());
        }

        return tileSources;
    }

    public Set<String> getTileUrls() {
        return getRoyaltiesByUrl().keySet();
    }

    /**
     * Maps tile URL regex patterns to the royalties that apply to them. A vector source
     * contributes one pattern. A raster source contributes one pattern per template URL of each
     * configuration. A later pattern equal to an earlier one overwrites its entry.
     */
    public Map<String, List<MapRoyalty>> getRoyaltiesByUrl() {
        Map<String, List<MapRoyalty>> royaltiesByUrl = new HashMap<>();

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return royaltiesByUrl;
        }

        for (MapSource tileSource : getTileSources()) {
            if (tileSource.getSourceType() == MapSource.SourceType.VECTOR) {
                List<MapRoyalty> royalties = new ArrayList<>();
                // Vector tiles take style royalties if the style has any, otherwise the base
                // map's; the list may stay empty.
                if (baseMapStyle != null && baseMapStyle.getMapRoyalties() != null && !baseMapStyle.getMapRoyalties().isEmpty()) {
                    royalties.addAll(baseMapStyle.getMapRoyalties());
                } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                    royalties.addAll(baseMap.getMapRoyalties());
                }

                String joined = UriBuilder.joinTokens("_", ((VectorSource) tileSource).getSortedSourceNames());
                // A vector source without any names has no endpoint and gets no entry.
                if (joined.isEmpty()) {
                    continue;
                }
                String url = String.format(Locale.ENGLISH, "http://tileserver/map/v1/pbf/%s/{z}/{x}/{y}/t.pbf", joined);
                String pattern = toTileRegex(url);
                royaltiesByUrl.put(pattern, royalties);
            } else if (tileSource.getSourceType() == MapSource.SourceType.RASTER) {
                for (RasterSource.RasterSourceConfig rasterSourceConfig : ((RasterSource) tileSource).getSources()) {
                    List<String> templateUrls = rasterSourceConfig.getTemplateUrls();
                    if (templateUrls == null || templateUrls.isEmpty()) {
                        continue;
                    }

                    // Royalties are looked up in the same raster lists that getTileSources used,
                    // including those of the selected overlays.
                    // Only the last configuration whose name matches and which has royalties is
                    // kept, and the fallback order is raster, then style, then base map.
                    List<MapRasterConfiguration> rasterConfigurations = new ArrayList<>();
                    List<MapRasterConfiguration> mainRasterConfigurations = baseMapStyle != null
                            ? baseMapStyle.getRaster()
                            : baseMap.getRaster();
                    if (mainRasterConfigurations != null) {
                        rasterConfigurations.addAll(mainRasterConfigurations);
                    }
                    Set<BaseMapOverlay.Name> selectedOverlayNames = getOverlayNames();
                    for (BaseMapOverlay baseMapOverlay : baseMap.getOverlays()) {
                        if (baseMapOverlay.getRaster() != null
                                && selectedOverlayNames.contains(baseMapOverlay.getOverlayName())) {
                            rasterConfigurations.addAll(baseMapOverlay.getRaster());
                        }
                    }
                    List<MapRoyalty> mapRoyalties = null;
                    if (rasterSourceConfig.getName() != null && rasterConfigurations != null) {
                        for (MapRasterConfiguration rasterConfiguration : rasterConfigurations) {
                            if (rasterConfiguration != null && rasterConfiguration.getName() != null && rasterConfiguration.getName().equals(rasterSourceConfig.getName())) {
                                if (rasterConfiguration.getMapRoyalties() != null && !rasterConfiguration.getMapRoyalties().isEmpty()) {
                                    mapRoyalties = rasterConfiguration.getMapRoyalties();
                                }
                            }
                        }
                    }

                    // One list is built per raster configuration and shared by all of its template
                    // URLs.
                    List<MapRoyalty> royalties = new ArrayList<>();
                    if (mapRoyalties != null && !mapRoyalties.isEmpty()) {
                        royalties.addAll(mapRoyalties);

                    } else if (baseMapStyle != null && baseMapStyle.getMapRoyalties() != null && !baseMapStyle.getMapRoyalties().isEmpty()) {
                        royalties.addAll(baseMapStyle.getMapRoyalties());

                    } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                        royalties.addAll(baseMap.getMapRoyalties());
                    }
                    for (String templateUrl : templateUrls) {
                        // toTileRegex leaves "?" unescaped, and the tileList parameter added in
                        // buildRasterSources brings one in. For example ".../{y}.png?tileList=a"
                        // becomes ".../\d+.png\?tileList=a", so the "?" is matched literally
                        // instead of acting as a quantifier.
                        String pattern = toTileRegex(templateUrl).replace("?", "\\?");
                        royaltiesByUrl.put(pattern, royalties);
                    }
                }
            }
        }

        return royaltiesByUrl;
    }

    @NonNull
    private SeasonPaint getStyleVariant() {
        // WINTER maps to WINTER paint and HYBRID to OVERLAY. Every other case, including no style,
        // gets SUMMER.
        if (getStyleName() == BaseMapStyle.Name.WINTER) {
            return SeasonPaint.WINTER;
        }
        if (getStyleName() == BaseMapStyle.Name.HYBRID) {
            return SeasonPaint.OVERLAY;
        }
        return SeasonPaint.SUMMER;
    }

    @NonNull
    private static String stripTemplateParams(String url) {
        return url
                .replaceAll("(?i)[?&]?\\w+=\\{\\w+\\}", "")
                .replaceAll("(?i)/(?!\\{[xyz]\\})\\{\\w+\\}", "");
    }

    /**
     * Turns a template into a pattern, so that for example ".../{z}/{x}/{y}.png" becomes
     * ".../\d+/\d+/\d+.png". The extra backslash escaping is needed because replaceAll treats
     * backslashes in the replacement specially. Other regex characters such as "." and "?" are not
     * escaped.
     */
    @NonNull
    private static String toTileRegex(String url) {
        // Stripping comes first so that placeholders other than x, y and z are not left as literal
        // braces in the pattern.
        String cleanUrl = stripTemplateParams(url);
        return cleanUrl.replaceAll("\\{[xyz]\\}", "\\\\d+");
    }

    @NonNull
    private static List<MapSource> wrapSources(List<BaseMap.Source> baseMapSources) {
        List<MapSource> tileSources = new ArrayList<>();
        tileSources.add(MapSource.createVectorSource(MapSource.fromSources(baseMapSources)));
        return tileSources;
    }

    @NonNull
    private static List<MapSource> buildRasterSources(String projectId, List<MapRasterConfiguration> rasterConfigsArray,
                                                      RasterSource.LayerPosition layerPosition, BaseMap baseMap) {
        List<RasterSource.RasterSourceConfig> sourceConfigs = new ArrayList<>();
        List<MapSource> tileSources = new ArrayList<>();

        // The zoom range starts from the base map and is never reset, so each configuration
        // inherits the narrowing of those before it. With a base range of 0–18, a first
        // configuration of 5–16 and a second of 0–18, the second also gets 5–16.
        int minZoom = baseMap.getMinZoom();
        int maxZoom = baseMap.getMaxZoom();

        for (MapRasterConfiguration rasterConfigObject : rasterConfigsArray) {
            String tileListName = rasterConfigObject.getTilelistUrl();
            // HttpUrl.parse returns null for an unparsable URL. In that case nothing is registered
            // and no tileList parameter is added, but tileListName is still passed to
            // createRasterTile.
            HttpUrl tileListUrl = tileListName != null ? HttpUrl.parse(tileListName) : null;
            if (tileListUrl != null) {
                TileListRegistry.register(tileListUrl, rasterConfigObject.getName(), rasterConfigObject.getBounds());
            }
            List<String> templateUrls = new ArrayList<>();
            // split("") yields single characters, so "ab" gives servers "a" and "b". A blank value
            // trims to "", which splits into one empty string. The loop below removes that string,
            // and the empty list then falls back to "0", the same as a missing value.
            String[] subdomains = rasterConfigObject.getSubdomains() != null
                    ? rasterConfigObject.getSubdomains().trim().split("")
                    : new String[]{"0"};
            List<String> subdomainList = new ArrayList<>(Arrays.asList(subdomains));
            Iterator<String> iterator = subdomainList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isEmpty()) {
                    iterator.remove();
                }
            }
            CollectionUtils.removeNulls(subdomainList);
            if (subdomainList.isEmpty()) {
                subdomainList.add("0");
            }
            // Servers form the outer loop. Servers "ab" with templates t1 and t2 give a-t1, a-t2,
            // b-t1, b-t2.
            for (String server : subdomainList) {
                for (String templateUrl : rasterConfigObject.getTemplateUrls()) {
                    String url = templateUrl.replace("{project}", projectId)
                            .replace("{s}", server);
                    url = stripTemplateParams(url);
                    if (tileListUrl != null) {
                        // The separator keeps the URL valid whether or not a query string survived
                        // stripping.
                        String separator = url.contains("?") ? "&" : "?";
                        url = url + separator + "tileList=" + rasterConfigObject.getName();
                    }
                    templateUrls.add(url);
                }
            }
            // The list is empty only when the configuration has no template URLs. Such a
            // configuration is logged and produces no tile config.
            if (templateUrls.isEmpty()) {
                DebugLog.logError("BaseMap", "parseMapConfiguration: invalid raster map configuration in " + baseMap.getTitle());
                continue;
            }

            int rasterMinZoom = rasterConfigObject.getMinZoom();
            int rasterMaxZoom = rasterConfigObject.getMaxZoom();

            if (rasterMinZoom > minZoom) {
                minZoom = rasterMinZoom;
            }

            if (rasterMaxZoom < maxZoom) {
                maxZoom = rasterMaxZoom;
            }

            sourceConfigs.add(MapSource.createRasterTile(rasterConfigObject.getName(), minZoom, maxZoom, templateUrls, tileListName));
        }

        tileSources.add(MapSource.createRasterSource(layerPosition, sourceConfigs));

        return tileSources;
    }

    public List<VectorSource> getVectorSources() {
        // Filters a fresh getTileSources result by runtime class, so each call rebuilds every
        // source.
        List<VectorSource> result = new ArrayList<>();
        for (MapSource source : getTileSources()) {
            if (source instanceof VectorSource) {
                result.add((VectorSource) source);
            }
        }
        return result;
    }

    public List<RasterSource> getRasterSources() {
        List<RasterSource> result = new ArrayList<>();
        for (MapSource source : getTileSources()) {
            if (source instanceof RasterSource) {
                result.add((RasterSource) source);
            }
        }
        return result;
    }

    public List<SatelliteSource> getExtraSources() {
        // Only hybrid selections produce a satellite source, so this list is empty otherwise.
        List<SatelliteSource> result = new ArrayList<>();
        for (MapSource source : getTileSources()) {
            if (source instanceof SatelliteSource) {
                result.add((SatelliteSource) source);
            }
        }
        return result;
    }

    private Set<String> getOverlayNameValues() {
        // Raw overlay values in selection order; they feed the URL query, equals and hashCode.
        Set<String> overlayNameValues = new LinkedHashSet<>();

        for (BaseMapOverlay.Name overlayName : getOverlayNames()) {
            overlayNameValues.add(overlayName.mRawValue);
        }

        return overlayNameValues;
    }

    @NonNull
    public String getLocalUrl(Context context) {
        // The online variant: offlineStyle is false, and darkStyle follows the seasonal developer
        // setting.
        return buildLocalUrl(false, isSeasonalStyleActive(context));
    }

    @NonNull
    private String buildLocalUrl(boolean offlineStyle, boolean darkStyle) {
        // The host prefix is the same one fromUrl checks for; the path carries this selection's
        // hashCode.
        return "https://local.zendelix.json"
                + "/"
                + Integer.toString(hashCode())
                + "?"
                + buildQuery(offlineStyle, darkStyle);
    }

    private String buildQuery(boolean offlineStyle, boolean darkStyle) {
        UriBuilder uriBuilder = new UriBuilder();
        uriBuilder
                .appendPath(Integer.toString(hashCode()))
                .appendQueryParameter("languageCode", languageCode)
                .appendQueryParameter("fallbackLanguageCode", fallbackLanguageCode)
                .appendQueryParameter("baseMapName", baseMap.getName())
                .appendQueryParameter("baseMapStyleName", baseMapStyle != null ? baseMapStyle.getStyleName().mRawValue : "")
                .appendQueryParameter("overlays", UriBuilder.joinTokens(",", getOverlayNameValues()))
                .appendQueryParameter("offlineStyle", Boolean.toString(offlineStyle))
                .appendQueryParameter("darkStyle", Boolean.toString(darkStyle));

        return uriBuilder.createQuery();
    }

    @Nullable
    public String getOfflineUrl() {
        // Null unless the base map and any chosen style are offline-capable. The offline URL
        // always has darkStyle false.
        if (isAvailableForOffline()) {
            return buildLocalUrl(true, false);
        }
        return null;
    }

    @Nullable
    public byte[] toStyleJson(Context context, @Nullable ObjectNode mapStyleJson, boolean forOffline, boolean applyDarkTheme) {
        if (mapStyleJson == null) {
            return null;
        }

        if (forOffline && !isAvailableForOffline()) {
            return null;
        }

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return null;
        }

        StyleLayerFilter.StyleGroup mode = resolveLayerMode();
        if (mode == null) {
            return null;
        }

        List<MapSource> tileSources = getTileSources();
        // Copies are used so that removing offline-incapable overlays does not change the base
        // map's or the selection's lists.
        List<BaseMapOverlay> allOverlays = new ArrayList<>(baseMap.getOverlays());
        List<BaseMapOverlay> selectedOverlays = new ArrayList<>(getOverlays());

        if (forOffline) {
            Iterator<BaseMapOverlay> overlayIterator = allOverlays.iterator();
            while (overlayIterator.hasNext()) {
                if (!overlayIterator.next().isAvailableForOffline()) {
                    overlayIterator.remove();
                }
            }

            overlayIterator = selectedOverlays.iterator();
            while (overlayIterator.hasNext()) {
                if (!overlayIterator.next().isAvailableForOffline()) {
                    overlayIterator.remove();
                }
            }
        }

        BaseMapStyle.Name styleName = getStyleName();
        StyleLayerFilter.filterLayers(mapStyleJson, styleName, allOverlays, selectedOverlays, mode);
        SeasonPaint.apply(mapStyleJson, getStyleVariant());
        LabelLanguageUtil.applyLanguage(mapStyleJson, languageCode, fallbackLanguageCode);
        MapSource.applySources(mapStyleJson, tileSources);

        ObjectNode finalStyleJson = mapStyleJson;
        // Dark colour conversion applies only to online styles; offline output keeps the original
        // colours.
        if (applyDarkTheme && !forOffline) {
            finalStyleJson = StyleColorConverter.convertStyleColors(mapStyleJson);
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // A serialization error is printed and the method falls through to return null.
            return objectMapper.writeValueAsBytes(finalStyleJson);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasCustomSources() {
        // Every raster map yields a raster source, and so does a vector map with a selected raster
        // overlay. So this is true for those and for hybrid selections.
        return !getRasterSources().isEmpty() || !getExtraSources().isEmpty();
    }

    public void applyOverlayPreferences(Application application, @Nullable final MapboxMap mapboxMap) {
        // Does nothing without a map. For each PROGRAMMATIC overlay of the base map, it stores
        // whether that overlay is selected in the matching preference. Names without a case are
        // ignored.
        BaseMap baseMap = getBaseMap();

        if (mapboxMap != null) {
            for (BaseMapOverlay baseMapOverlay : baseMap.getOverlays()) {
                if (baseMapOverlay.getOverlayType() == BaseMapOverlay.Type.PROGRAMMATIC) {
                    boolean enabled = getOverlays().contains(baseMapOverlay);
                    switch (baseMapOverlay.getOverlayName()) {
                        case ALERTS:
                            MapContentLiveData.OverlayPreferences.getInstance(application).setAlertsEnabled(enabled);
                            break;
                        case WEBCAM:
                            MapContentLiveData.OverlayPreferences.getInstance(application).setWebcamsEnabled(enabled);
                            break;
                        case AVALANCHE_INFO:
                            MapContentLiveData.OverlayPreferences.getInstance(application).setAvalancheInfoEnabled(enabled);
                            break;
                        case IMAGES:
                            MapContentLiveData.OverlayPreferences.getInstance(application).setImagesEnabled(enabled);
                            break;
                        case BUDDY_BEACON:
                            MapContentLiveData.Companion.getInstance(application).setBuddyBeaconEnabled(enabled);
                            break;
                    }
                }
            }
        }
    }

    public boolean isAvailableForOffline() {
        BaseMap baseMap = getBaseMap();
        BaseMapStyle baseMapStyle = getBaseMapStyle();

        // A selection with no style counts as offline-capable if the base map is.
        return baseMap != null && baseMap.isAvailableForOffline() && (baseMapStyle == null || baseMapStyle.isAvailableForOffline());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseMapSelection that = (BaseMapSelection) o;

        String thisStyle = baseMapStyle != null ? baseMapStyle.getStyleName().mRawValue : "";
        String thatStyle = that.baseMapStyle != null ? that.baseMapStyle.getStyleName().mRawValue : "";

        return !(!languageCode.equals(that.languageCode)
                || !fallbackLanguageCode.equals(that.fallbackLanguageCode)
                || !baseMap.getName().equals(that.baseMap.getName())
                || !thisStyle.equals(thatStyle)
                || !TextUtils.join(",", getOverlayNameValues()).equals(
                TextUtils.join(",", that.getOverlayNameValues())));
    }

    @Override
    public int hashCode() {
        String style = baseMapStyle != null ? baseMapStyle.getStyleName().mRawValue : "";
        return Objects.hash(
                languageCode,
                fallbackLanguageCode,
                baseMap.getName(),
                style,
                TextUtils.join(",", getOverlayNameValues()));
    }

    @Nullable
    public static BaseMapSelection fromUrl(Context context, OfflineMapSelector offlineMapSelector, String urlString) {
        if (urlString == null || !urlString.startsWith("https://local.zendelix.json")) {
            return null;
        }

        Uri url = Uri.parse(urlString);
        String languageCode = url.getQueryParameter("languageCode");
        String fallbackLanguageCode = url.getQueryParameter("fallbackLanguageCode");
        String baseMapName = url.getQueryParameter("baseMapName");
        if (languageCode == null || fallbackLanguageCode == null || baseMapName == null) {
            return null;
        }

        BaseMap baseMap = offlineMapSelector.findMapByName(baseMapName);
        if (baseMap == null) {
            return null;
        }

        String baseMapStyleName = url.getQueryParameter("baseMapStyleName");

        String overlays = url.getQueryParameter("overlays");
        // A missing "overlays" parameter gives an empty set, so no overlays are selected.
        HashSet<String> overlayNames = new HashSet<>(Arrays.asList(overlays != null ? overlays.split(",") : new String[]{}));

        BaseMapStyle baseMapStyle = baseMap.getStyleWithName(BaseMapStyle.Name.from(baseMapStyleName));

        List<BaseMapOverlay> baseMapOverlays = new ArrayList<>();
        // The overlays come from the base map's list, so the rebuilt selection follows that list's
        // order rather than the order in the URL. That can make it unequal to the selection that
        // produced the URL.
        for (BaseMapOverlay baseMapOverlay : baseMap.getOverlays()) {
            if (overlayNames.contains(baseMapOverlay.getOverlayName().mRawValue)) {
                baseMapOverlays.add(baseMapOverlay);
            }
        }

        return new BaseMapSelection(context, languageCode, fallbackLanguageCode, baseMap, baseMapStyle, baseMapOverlays);
    }
}

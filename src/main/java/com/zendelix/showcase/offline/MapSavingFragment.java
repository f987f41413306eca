/*
 * Lets the user frame an area of the map and starts saving it for offline use. MapSavingView
 * reports the framed rectangle in pixels. On each change of that rectangle or of the camera, on
 * resume and on the first draw, the fragment turns the rectangle into bounds clipped to the app
 * region, estimates download sizes from tile counts and writes them into the button labels. A
 * download click goes through the membership check unless the destination app flag is set. It then
 * starts SaveOfflineService with the bounds and an optional zoom limit, closes the module and
 * opens the progress dialog.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.erzgebirge.R;
import com.zendelix.formatter.FormatterFactoryAccess;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MapRegionConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.LocationTrackingMode;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.MapSource;
import com.zendelix.showcase.map.offline.RasterSource;
import com.zendelix.showcase.map.offline.RasterSource.RasterSourceConfig;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.text.ValueFormatterAccess;
import com.zendelix.units.ConverterFactoryAccess;

import java.util.List;

import kotlin.Unit;

public class MapSavingFragment
        extends ModuleFragment
        implements MapFragment.MapFragmentListener
{

    /**
     * Supplies the saving rectangle in absolute pixels, read afresh for every estimate and every
     * download start.
     */
    private MapSavingView mapSavingView;
    /**
     * Shown only while the map style has custom sources; showEssentialButtonIfAvailable and
     * applyDownloadEstimates both switch it.
     */
    private StandardButton essentialDownloadButton;
    private StandardButton fullDownloadButton;

    public static MapSavingFragment onAddNewClick()
    {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.map_save_offline_title);

        MapSavingFragment fragment = new MapSavingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder view = LayoutHolder.inflate(R.layout.fragment_map_saving, inflater, container);

        Toolbar toolbar = view.findView(R.id.toolbar);
        bindToolbar(toolbar);

        mapSavingView = view.findView(R.id.map_saving_view);
        // Every change of the framed rectangle recomputes the size estimates.
        mapSavingView.setOnSavingRectChangedListener(this::refreshDownloadEstimates);

        fullDownloadButton = view.findView(R.id.btn_download_full);
        essentialDownloadButton = view.findView(R.id.btn_download_essential);
        fullDownloadButton.setOnClickListener(this::onDownloadClicked);
        essentialDownloadButton.setOnClickListener(this::onDownloadClicked);
        // Hidden first, then shown by showEssentialButtonIfAvailable once the map is available and
        // its style has custom sources.
        essentialDownloadButton.setVisibility(View.GONE);
        runOnMap(this::showEssentialButtonIfAvailable);

        mapSavingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Runs the estimate once, just before the first frame when the view has been laid
                // out, and then removes itself so later frames are not affected.
                refreshDownloadEstimates(mapSavingView.getAbsoluteSavingRect());
                mapSavingView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false; // draw nothing in the next drawing frame
            }
        });

        View root = view.getView();
        markInsetsApplied(root);
        return root;
    }

    private void showEssentialButtonIfAvailable(MapInteraction mapInteraction)
    {
        // A null style counts as having no custom sources, which leaves the button hidden.
        BaseMapSelection style = mapInteraction.getMapStyle();
        if (style != null && style.hasCustomSources()) {
            essentialDownloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the deepest raster zoom minus the levels skipped for the essential download.
     * skippedZoom is 1 plus the resource value, or only 1 without a context. For example, a
     * resource value of 2 and a source max zoom of 16 give 16 - 3 = 13.
     */
    private int getEssentialZoomLimit(MapInteraction mapInteraction)
    {
        int skippedZoom = 1;
        Context context = getContext();
        if (context != null) {
            skippedZoom += context.getResources()
                    .getInteger(R.integer.number_of_zoom_levels_to_skip_for_essential_download);
        }

        BaseMapSelection style = mapInteraction.getMapStyle();
        boolean hasCustomSources = style != null && style.hasCustomSources();
        if (!hasCustomSources) {
            // Returns 0 without custom sources; the essential button that asks for this limit is
            // only visible when custom sources exist.
            return 0;
        }

        // find the highest zoom level in the map source configurations
        int zoomLimit = 0;
        for (MapSource mapSource : style.getTileSources()) {
            // Only raster sources add to the limit, so a style whose sources are all non-raster
            // also yields 0.
            if (mapSource.getSourceType() == MapSource.SourceType.RASTER && mapSource instanceof RasterSource) {
                List<RasterSourceConfig> configs = ((RasterSource) mapSource).getSources();
                for (RasterSource.RasterSourceConfig config : configs) {
                    zoomLimit = Math.max(zoomLimit, config.getMaxZoom() - skippedZoom);
                }
            }
        }
        return zoomLimit;
    }

    private void onDownloadClicked(View view)
    {
        // The destination app flag skips the membership check and starts the download directly.
        boolean isDestinationApp = getResources().getBoolean(R.bool.destination_app__enabled);

        if (!isDestinationApp) {
            MembershipGate.observeOfflineStorageOrPro(this, isPro -> handleDownloadRequest(view, isPro));
        } else {
            runOnMap(go -> startDownloadForView(view, go));
        }
    }

    /**
     * Called by MembershipGate with the membership result and returns null as the Kotlin Unit.
     * Without access, the module is closed, the impression is tracked and
     * NavigationHelper.showDefaultKnowledge is called, but only if pro upgrades are enabled;
     * otherwise the click does nothing.
     */
    private Unit handleDownloadRequest(View view, Boolean enabled) {
        if (enabled) {
            runOnMap(go -> startDownloadFromCallback(view, go));
        } else if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
            close();
            AnalyticsFacade.trackImpression(AnalyticsFacade.ImpressionType.OFFLINE_DOWNLOAD);
            AnalyticsFacade.trackImpressionDone(AnalyticsFacade.ImpressionType.OFFLINE_DOWNLOAD);
            NavigationHelper.showDefaultKnowledge(this);
        }
        return null;
    }

    /**
     * When isInRegion is false nothing starts and the module stays open. The essential button is
     * recognised by identity and passes its zoom limit; the full button passes null, so no
     * max_zoom_limit extra is sent.
     */
    private void startDownloadFromCallback(View view, MapInteraction mapInteraction) {
        if (mapInteraction.isInRegion()) {
            Integer zoomLimit = view == essentialDownloadButton ? getEssentialZoomLimit(mapInteraction) : null;
            startSaveService(mapInteraction, mapSavingView.getAbsoluteSavingRect(), zoomLimit);
        }
    }

    private void startDownloadForView(View view, MapInteraction mapInteraction)
    {
        // Same rules as startDownloadFromCallback, used when the membership check is skipped.
        if (mapInteraction.isInRegion()) {
            Integer zoomLimit = view == essentialDownloadButton ? getEssentialZoomLimit(mapInteraction) : null;
            startSaveService(mapInteraction, mapSavingView.getAbsoluteSavingRect(), zoomLimit);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Added here and removed in onStop, so map events reach the fragment only while it is
        // started.
        getMapHost().addMapListener(this);
        runOnMap(MapInteraction::resetBearing);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getMapHost().removeMapListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the labels when returning to the screen; an empty rectangle at this point is
        // ignored.
        refreshDownloadEstimates(mapSavingView.getAbsoluteSavingRect());
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.FullscreenAction mapEvent)
    {
        // Only the full button follows offline availability; the essential button is not enabled
        // or disabled here, and other event values pass without effect.
        switch (mapEvent) {
            case OFFLINE_SAVING_UNAVAILABLE:
                fullDownloadButton.setEnabled(false);
                break;

            case OFFLINE_SAVING_AVAILABLE:
                fullDownloadButton.setEnabled(true);
                break;

            case CAMERA_CHANGED:
                refreshDownloadEstimates(mapSavingView.getAbsoluteSavingRect());
                break;
        }
    }

    private void refreshDownloadEstimates(Rect rect) {
        // ignore an empty rectangle
        if (rect.height() == 0 || rect.width() == 0 ) {
            return;
        }

        // The estimate needs the map, so it runs through runOnMap with the rectangle captured at
        // call time.
        runOnMap(mapInteraction -> applyDownloadEstimates(rect, mapInteraction));
    }

    /**
     * Each size is the estimated tile count times 25, plus metaSize times 10, all times 1000.
     * Example: one raster config with 100 tiles over its zoom range and 40 without its top level,
     * and no other sources (metaSize 1000). This gives full = (100 * 25 + 10000) * 1000 =
     * 12,500,000 and essential = (40 * 25 + 10000) * 1000 = 11,000,000.
     */
    private void applyDownloadEstimates(Rect rect, MapInteraction mapInteraction) {
        long essentialDownloadSize = 0;
        long downloadSize = 0;

        boolean hasCustomSources = false;
        // Null bounds, as when there is no app state, leave both sizes at 0 and hasCustomSources
        // false, so the full button falls back to the plain download title.
        LatLngBounds bounds = getClippedBounds(mapInteraction, rect);
        if (bounds != null) {
            BaseMapSelection style = mapInteraction.getMapStyle();
            hasCustomSources = style != null && style.hasCustomSources();

            long metaSize = 1000; // estimated size of the styles JSON and the glyphs
            if (hasCustomSources) {
                for (MapSource mapSource : style.getTileSources()) {
                    // Non-raster sources count toward metaSize rather than the tile totals, so
                    // they raise both estimates by the same amount.
                    if (mapSource.getSourceType() != MapSource.SourceType.RASTER || !(mapSource instanceof RasterSource)) {
                        // any other kind of source is estimated from the tile count of zoom levels 1..14
                        metaSize += (countTiles(bounds, 1, 14) * 2);
                        continue;
                    }

                    for (RasterSourceConfig config : ((RasterSource) mapSource).getSources()) {
                        // The full estimate spans every zoom level of the config; the essential
                        // one stops one level below its maximum.
                        long metaTileCount = countTiles(bounds, config.getMinZoom(), config.getMaxZoom());
                        downloadSize += metaTileCount;

                        long essentialTileCount = countTiles(bounds, config.getMinZoom(), config.getMaxZoom() - 1);
                        essentialDownloadSize += essentialTileCount;
                    }
                }
            } else {
                // estimate from the tile count of zoom levels 1..14
                metaSize += countTiles(bounds, 1, 14) * 2;
            }

            // multiply by the average tile sizes in kB
            essentialDownloadSize = essentialDownloadSize * 25 + metaSize * 10;
            // Converts the kB estimate to bytes, the unit setButtonEstimatedSize expects.
            essentialDownloadSize *= 1000;

            downloadSize = downloadSize * 25 + metaSize * 10;
            downloadSize *= 1000;
        }

        // Custom sources give two labelled choices; otherwise only the full button remains, with
        // the generic map label.
        if (hasCustomSources) {
            if (essentialDownloadButton.getVisibility() != View.VISIBLE) {
                essentialDownloadButton.setVisibility(View.VISIBLE);
            }

            setButtonEstimatedSize(fullDownloadButton, R.string.topomap_advanced_download_with_estimated_size,
                    downloadSize);
            setButtonEstimatedSize(essentialDownloadButton, R.string.topomap_basic_download_with_estimated_size,
                    essentialDownloadSize);
        } else {

            if (essentialDownloadButton.getVisibility() != View.GONE) {
                essentialDownloadButton.setVisibility(View.GONE);
            }

            setButtonEstimatedSize(fullDownloadButton, R.string.map_download_with_estimated_size,
                    downloadSize);
        }

    }

    /**
     * Rounds a positive estimate up to a whole multiple of the converter's 5 MB step before
     * formatting. With a 5,000,000-byte step, 12,500,000 bytes become ceil(2.5) * 5,000,000 =
     * 15,000,000.
     */
    private void setButtonEstimatedSize(StandardButton button, int stringRes, long downloadSizeB) {
        if (downloadSizeB > 0) {
            double coeff = ConverterFactoryAccess.getDataSizeConverter().megabytesToBytes(5.);
            // round the estimate up to whole steps
            downloadSizeB = (long) (Math.ceil(downloadSizeB / coeff) * coeff);
            PlaceholderBuilder estimatedDownloadSize = PlaceholderBuilder.ofResource(requireContext(),
                    stringRes)
                    .putValue(FormatterFactoryAccess.fromContext(requireContext()).createDataSizeFormatter()
                            .createSize(downloadSizeB)
                            .toMeasure());

            button.setText(estimatedDownloadSize.getText());
        }
        else {
            // A size of 0, as when no bounds exist, shows the plain download title.
            button.setText(R.string.button_title_download);
        }
    }

    /**
     * For each zoom from minZoom to maxZoom inclusive, adds the tiles of the grid spanned by the
     * tiles of the two corners; a minZoom above maxZoom gives 0. For example, corner tiles (10,
     * 20) and (12, 18) give left 10, top 18, width 3 and height 3, so 9 tiles at that zoom.
     */
    private long countTiles(LatLngBounds bounds, int minZoom, int maxZoom) {
        long tileCount = 0;
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            LatLng boundsSouthWest = new LatLng(bounds.getLatSouth(), bounds.getLonWest());
            LatLng boundsNorthEast = new LatLng(bounds.getLatNorth(), bounds.getLonEast());
            MapTile tile1 = MapTile.from(GeoExtensionsKt.toApiLocation(boundsSouthWest), zoom);
            MapTile tile2 = MapTile.from(GeoExtensionsKt.toApiLocation(boundsNorthEast), zoom);

            // Using min and max makes the count independent of which corner has the larger tile x
            // or y.
            int left = Math.min(tile1.getX(), tile2.getX());
            int top = Math.min(tile1.getY(), tile2.getY());
            int width = Math.max(tile1.getX(), tile2.getX()) - left + 1;
            int height = Math.max(tile1.getY(), tile2.getY()) - top + 1;

            tileCount += (long) (width * height);
        }

        return tileCount;
    }

    /**
     * Intersects the bounds of the screen rectangle with the app region box. Returns null when
     * there is no app state, and returns the bounds unclipped when either the visible bounds or
     * the region is null.
     */
    private LatLngBounds getClippedBounds(MapInteraction mapInteraction, Rect r)
    {
        LatLngBounds bounds = mapInteraction.getBoundsInRect(r);
        // clip the bounds to the region bounds
        MapRegionConfig appState = OAApplication.getAppState(getContext());
        if (appState == null) {
            return null;
        }

        BoundingBox region = appState.getRegionBounds();
        if (bounds != null && region != null) {
            double left = Math.max(bounds.getLonWest(), region.getSouthWest().getLongitude());
            double right = Math.min(bounds.getLonEast(), region.getNorthEast().getLongitude());
            double top = Math.max(bounds.getLatSouth(), region.getSouthWest().getLatitude());
            double bottom = Math.min(bounds.getLatNorth(), region.getNorthEast().getLatitude());

            // The builder spans the two included points, so the box is the same whichever corner
            // is passed first.
            bounds = new LatLngBounds.Builder()
                    .include(new LatLng(bottom, right))
                    .include(new LatLng(top, left))
                    .build();
        }
        return bounds;
    }

    private void startSaveService(MapInteraction mapInteraction, Rect saveRect, Integer zoomLimit)
    {
        // Uses the same clipped bounds as the estimate, so the saved area matches the labelled
        // size.
        LatLngBounds bounds = getClippedBounds(mapInteraction, saveRect);

        // don't start downloading if there's no region
        if (bounds == null) {
            getHostCallbacks().closeModule();
            return;
        }

        // Without an activity or a context nothing is sent and the module stays open.
        if (getActivity() != null && getContext() != null) {
            final Intent intent = new Intent(getActivity(), SaveOfflineService.class);
            intent.putExtra("lat_lng_bounds", bounds);
            if (zoomLimit != null) {
                intent.putExtra("max_zoom_limit", zoomLimit);
            }

            getActivity().startService(intent);
            // The service is started before the progress dialog opens because
            // DownloadDialogFragment dismisses itself on resume when SaveOfflineService.isRunning
            // reports no running service.
            getHostCallbacks().closeModule();

            getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
        }
    }

    /**
     * This and every later callback exist only to satisfy MapFragmentListener and take no action;
     * onMapEvent is the only map callback this screen reacts to.
     */
    @Override public void onUserLocationChanged(MapFragment mapFragment, Location location)
    {
        // Don't care
    }

    @Override
    public void onSelectionChanged(MapFragment mapFragment, LocationTrackingMode mode)
    {
        // Don't care
    }

    @Override public boolean onMapLongClick(MapFragment mapFragment, LatLng latLng)
    {
        // Don't care
        return false;
    }

    @Override
    public void onMarkerClicked(MapFragment mapFragment, String id, Marker marker)
    {
        // Don't care
    }

    @Override
    public void onClusterClicked(MapFragment mapFragment, LatLng clusterCenterPoint, List<OoiSnippet> snippets)
    {
        // Don't care
    }

    @Override
    public void onClusterLongClick(MapFragment mapFragment, LatLng clusterCenterPoint, List<OoiSnippet> snippets)
    {
        // Don't care
    }

    @Override
    public void onSnippetDeselected(MapFragment mapFragment, OoiSnippet snippet)
    {
        // Don't care
    }

    @Override
    public void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet)
    {
        // Don't care
    }

    @Override
    public boolean onSnippetLongClick(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng)
    {
        // Don't care
        return false;
    }

    @Override
    public void onLoadingStateChanged(MapFragment mapFragment, boolean isLoading)
    {
        // Don't care
    }

    @Override
    public void onSegmentClicked(MapFragment mapFragment, Segment segment, LatLng latLng)
    {
        // Don't care
    }

    @Override
    public void onSegmentLongClick(MapFragment mapFragment, Segment segment, LatLng latLng)
    {
        // Don't care
    }

    @Override
    public View getSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet)
    {
        // Don't care
        return null;
    }

    @Override
    public View getMarkerInfoView(MapFragment mapFragment, String id, Marker marker)
    {
        // Don't care
        return null;
    }

    @Override public void onMarkerInfoWindowClicked(MapFragment mapFragment, String id, Marker marker)
    {
        // Don't care
    }

    @Override public void onSnippetInfoWindowClicked(MapFragment mapFragment, OoiSnippet snippet)
    {
        // Don't care
    }

    @Override public void onSnippetInfoWindowLongClicked(MapFragment mapFragment, OoiSnippet snippet)
    {
        // Don't care
    }

    @Override public void onMarkerDragged(MapFragment mapFragment, String id, Marker marker)
    {
        // Don't care
    }

    @Override public void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng fromLatLng,
            LatLng toLatLng)
    {
        // Don't care
    }
}

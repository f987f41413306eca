/*
 * Builds the rows of the map-and-layers picker from an OfflineMapSelector and turns row toggles
 * into saved layer preferences. updateItems asks the selector for the current selection. It then
 * emits headed sections for base maps, styles, activity overlays and additional overlays, and
 * hands setItems the rows together with those that match that selection. Each toggle reaches
 * handleItemToggle. Rows the selector does not grant are routed to the LayerChangeListener, while
 * granted rows update MapLayerPreferences. Both paths call updateItems again on the stored
 * selector, so updateItems must run before the first toggle.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.ViewGroup;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.adapter.ItemBinder;
import com.zendelix.showcase.framework.adapter.SelectableAdapter;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.MapLayerPreferences;
import com.zendelix.showcase.map.offline.OfflineMapSelector;
import com.zendelix.showcase.purchase.BillingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapLayersAdapter extends SelectableAdapter<MapItem> {
    private final BaseDialogFragment host;
    private final GlideRequests glide;
    private final BillingManager sharedModel;
    private final DeveloperSettings app;

    /**
     * Null until updateItems stores it. handleItemToggle reads it both to rebuild the list and to
     * look up maps and the current selection.
     */
    private OfflineMapSelector layerState;

    MapLayersAdapter(BaseDialogFragment host, BillingManager sharedModel, LayerChangeListener itemCallback) {
        super(host.getContext());

        this.host = host;
        this.glide = OAGlide.with(host);
        this.sharedModel = sharedModel;
        // Read only while filtering overlays: rows for overlays that are not changeable are listed
        // only when isShowUnchangeableMapLayers is on.
        this.app = OAApplication.getDeveloperSettings(host.getContext());

        // Every selection change goes to handleItemToggle together with this listener, which may
        // be null; the null case is checked at each callback.
        setSelectionListener(createItemCallback(itemCallback));
    }

    public void updateItems(OfflineMapSelector layerState) {
        this.layerState = layerState;
        List<MapItem> items = new ArrayList<>();
        List<MapItem> selectedItems = new ArrayList<>();
        // May be null. In that case only the Map section is built and no row is selected.
        BaseMapSelection mapSelection = this.layerState.createOfflineMapForCurrent(getContext());

        // Map
        items.add(new HeaderItem(R.string.map));
        for (BaseMap baseMap : this.layerState.getMaps()) {
            BaseMapItem item = new BaseMapItem(this.layerState, baseMap);

            int accessLevel = baseMap.getProFeature();
            boolean enabled = true;
            item.setEnabled(enabled);
            // The flag set here holds the selector's access answer for this map and its pay
            // feature; handleItemToggle treats false as locked and never saves such a row.
            item.setProFeature(this.layerState.canAccessWithFeature(accessLevel, baseMap.getPayFeature()));

            items.add(item);
            // Matched by name against the selection's base map, so exactly the rows whose name
            // equals it are preselected.
            if (mapSelection != null && baseMap.getName().equals(mapSelection.getBaseMap().getName())) {
                selectedItems.add(item);
            }
        }

        // Styles
        if (mapSelection != null) {
            List<MapItem> styleItems = new ArrayList<>();
            List<MapItem> selectedStyleItems = new ArrayList<>();
            for (BaseMapStyle style : mapSelection.getBaseMap().getStyles()) {
                String title = style.getTitle();
                String subtitle = style.getSubtitle();
                String helpKey = style.getHelpKey();
                String iconUrl = style.getIconUrl();
                int accessLevel = style.getProFeature();
                StyleLayerItem item = new StyleLayerItem(style.getStyleName().mRawValue, title, subtitle, helpKey, iconUrl, accessLevel);

                boolean enabled = true;
                item.setEnabled(enabled);
                item.setProFeature(this.layerState.canAccess(accessLevel));

                styleItems.add(item);
                // Style names are compared with ==, so only the identical name object marks the
                // style as selected.
                if (mapSelection.getStyleName() == style.getStyleName()) {
                    selectedStyleItems.add(item);
                }
            }

            // The Style section appears only with two or more styles. For example, a base map with
            // a single style shows no Style header, and that style is not passed on as selected.
            if (styleItems.size() > 1) {
                items.add(new HeaderItem(R.string.map_mcp_style));
                items.addAll(styleItems);
                selectedItems.addAll(selectedStyleItems);
            }
        }

        // Activity layers
        List<MapItem> activityLayerItems = new ArrayList<>();
        List<MapItem> selectedActivityLayerItems = new ArrayList<>();
        if (mapSelection != null) {
            BaseMapStyle.Name styleName = mapSelection.getStyleName();
            for (BaseMapOverlay overlay : mapSelection.getBaseMap().getOverlays()) {
                // A null style name falls back to RASTER for the availability check. Only activity
                // overlays pass this filter; the additional-layers loop below takes the rest.
                if (overlay.isActivity() && overlay.isAvailableOnMapStyle(styleName != null ? styleName : BaseMapStyle.Name.RASTER)
                        && (overlay.isChangeable() || app.isShowUnchangeableMapLayers())) {
                    String title = overlay.getTitle();
                    String subtitle = overlay.getSubtitle();
                    String helpKey = overlay.getHelpKey();
                    String iconUrl = overlay.getIconUrl();
                    int accessLevel = overlay.getProFeature();
                    ActivityLayerItem item = new ActivityLayerItem(overlay.getOverlayName().mRawValue, title, subtitle, helpKey, iconUrl, accessLevel);

                    boolean enabled = true;
                    item.setEnabled(enabled);
                    item.setProFeature(this.layerState.canAccess(accessLevel));

                    activityLayerItems.add(item);
                    // Selected when the selection's overlay list contains this overlay.
                    if (mapSelection.getOverlays().contains(overlay)) {
                        selectedActivityLayerItems.add(item);
                    }
                }
            }
        }
        // The Layers header is added only when at least one activity row passed the filter, so no
        // empty section is shown.
        if (!activityLayerItems.isEmpty()) {
            items.add(new HeaderItem(R.string.map_selection_section_title_layers));
            items.addAll(activityLayerItems);
            selectedItems.addAll(selectedActivityLayerItems);
        }

        //other layers
        List<MapItem> additionalLayerItems = new ArrayList<>();
        List<MapItem> selectedAdditionalLayerItems = new ArrayList<>();
        if (mapSelection != null) {
            BaseMapStyle.Name styleName = mapSelection.getStyleName();

            for (BaseMapOverlay overlay : mapSelection.getBaseMap().getOverlays()) {

                // Same filter as the activity loop, but for non-activity overlays. BUDDY_BEACON is
                // always left out, compared by enum name.
                if (!overlay.isActivity() && overlay.isAvailableOnMapStyle(styleName != null ? styleName : BaseMapStyle.Name.RASTER)
                        && (overlay.isChangeable() || app.isShowUnchangeableMapLayers()) && !overlay.getOverlayName().name().equals(BaseMapOverlay.Name.BUDDY_BEACON.name())) {
                    String title = overlay.getTitle();
                    String subtitle = overlay.getSubtitle();
                    String helpKey = overlay.getHelpKey();
                    String iconUrl = overlay.getIconUrl();
                    int accessLevel = overlay.getProFeature();
                    AdditionalLayerItem item = new AdditionalLayerItem(overlay.getOverlayName().mRawValue, title, subtitle, helpKey, iconUrl, accessLevel);

                    boolean enabled = true;
                    item.setEnabled(enabled);
                    item.setProFeature(this.layerState.canAccess(accessLevel));

                    additionalLayerItems.add(item);
                    if (mapSelection.getOverlays().contains(overlay)) {
                        selectedAdditionalLayerItems.add(item);
                    }
                }
            }

            if (!additionalLayerItems.isEmpty()) {
                items.add(new HeaderItem(R.string.map_selection_section_title_additional_layers));
                items.addAll(additionalLayerItems);
                selectedItems.addAll(selectedAdditionalLayerItems);
            }
        }

        // Rows arrive in fixed order: Map, then Style, Layers and Additional layers when present.
        // Headers come right before their rows.
        setItems(items, selectedItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item type's id. isItemClickable, isSingleSelection and
        // createItemBinder turn it back into a type with fromId.
        return getItems().get(position).getType().getId();
    }

    @Override
    protected boolean isItemClickable(int viewType) {
        // Header rows cannot be clicked, so only map, style and layer rows ever reach
        // handleItemToggle.
        return MapItem.ItemType.fromId(viewType).isNotHeader();
    }

    @Override
    protected boolean isSingleSelection(int viewType) {
        return MapItem.ItemType.fromId(viewType).isAdditionalLayer();
    }

    @Override
    protected ItemBinder<MapItem> createItemBinder(Context context, ViewGroup parent, int viewType) {
        MapItem.ItemType type = MapItem.ItemType.fromId(viewType);
        switch (type) {
            case HEADER:
                return HeaderItem.create(context, glide, parent);
            case BASE_MAP:
                return BaseMapItem.create(context, glide, parent, host, sharedModel);
            case STYLE:
                return StyleLayerItem.create(context, glide, parent, host, sharedModel);
            case ACTIVITY_LAYER:
                return ActivityLayerItem.create(context, glide, parent, host, sharedModel);
            case ADDITIONAL_LAYER:
                return AdditionalLayerItem.create(context, glide, parent, host, sharedModel);
        }

        // Any item type without a case above yields null.
        return null;
    }

    private SelectionListener<MapItem> createItemCallback(LayerChangeListener itemCallback) {
        return (item, checked) -> handleItemToggle(itemCallback, item, checked);
    }

    private void handleItemToggle(LayerChangeListener callback, MapItem item, boolean checked) {
        // Locked row. A pay feature takes priority. Otherwise a help key with a positive access
        // level opens help, and anything else reports the level. For example, no pay feature, a
        // help key and level 1 calls onCommunityRequested, while the same row at level 0 calls
        // onProFeatureLocked(0).
        if (!item.isProFeature()) {
            final PayFeature payFeature = item.getPayFeature();
            if (payFeature != null) {
                if (callback != null) {
                    callback.onPayFeatureRequired(payFeature);
                }
            } else if (callback != null) {
                if (item.getHelpKey() != null && item.getAccessLevel() > 0) {
                    callback.onCommunityRequested(item.getHelpKey());
                } else {
                    final int requiredProFeatureLevel = item.getAccessLevel();
                    callback.onProFeatureLocked(requiredProFeatureLevel);
                }
            }
            // Rebuilds the rows from the stored selector and returns without saving anything, even
            // when no callback exists.
            updateItems(layerState);
            return;
        }

        MapItem.ItemType type = item.getType();
        MapLayerPreferences pref = MapLayerPreferences.getInstance(getContext());
        // Re-read for each toggle. When it is null, style and overlay toggles save nothing, while
        // base-map toggles still can.
        BaseMapSelection selection = layerState.createOfflineMapForCurrent(getContext());

        if (item.getName() != null) {
            // Only named items are tracked, with their new checked state.
            AnalyticsFacade.trackToggle(item.getName(), checked);
        }

        switch (type) {
            case BASE_MAP:
                // Unchecking a base map saves nothing. A check saves only when the selector finds
                // a map with this name.
                if (checked && item.getName() != null) {
                    BaseMap baseMap = layerState.findMapByName(item.getName());
                    if (baseMap != null) {
                        pref.saveBaseMap(baseMap);
                    }
                }
                break;
            case STYLE:
                if (checked && selection != null) {
                    pref.saveBaseMapStyle(
                            selection.getBaseMap(),
                            selection.getBaseMap().getStyleWithName(BaseMapStyle.Name.from(item.getName()))
                    );
                }
                break;
            case ACTIVITY_LAYER:
                if (selection != null) {
                    BaseMapOverlay overlay = selection.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getName()));
                    List<BaseMapOverlay> overlays = CollectionUtils.safeCopy(selection.getOverlays());

                    // Checking clears every activity overlay before adding this one, so at most
                    // one stays saved. For example, saved [A1, X] with A1 an activity overlay
                    // becomes [X, A2] when A2 is checked. If the name matches no overlay, the list
                    // is still cleared and saved.
                    if (checked) {
                        Iterator<BaseMapOverlay> iterator = overlays.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().isActivity()) {
                                iterator.remove();
                            }
                        }
                        if (overlay != null) {
                            overlays.add(overlay);
                        }
                    } else {
                        overlays.remove(overlay);
                    }

                    pref.saveOverlays(overlays);
                }
                break;
            case ADDITIONAL_LAYER:
                if (selection != null) {
                    BaseMapOverlay overlay = selection.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getName()));
                    List<BaseMapOverlay> overlays = CollectionUtils.safeCopy(selection.getOverlays());

                    // Nothing is saved when the base map has no overlay with this name. Otherwise
                    // the overlay is added or removed alongside any others.
                    if (overlay != null) {
                        if (checked) {
                            overlays.add(overlay);
                        } else {
                            overlays.remove(overlay);
                        }

                        pref.saveOverlays(overlays);
                    }
                }
                break;
        }

        // After a handled toggle the listener is told false, and the fragment's listener dismisses
        // only on true. The list is then rebuilt. Both steps happen only when a callback exists.
        switch (type) {
            case BASE_MAP:
            case STYLE:
            case ACTIVITY_LAYER:
            case ADDITIONAL_LAYER:
                if (callback != null) {
                    callback.onDismissRequested(false);
                    updateItems(layerState);
                }
                break;
        }
    }

    /**
     * Receives the picker's outcomes: a dismissal request, plus the three ways a locked row is
     * answered with an access level, a help key or a pay feature.
     */
    public interface LayerChangeListener {

        void onDismissRequested(boolean success);

        void onProFeatureLocked(int accessLevel);

        void onCommunityRequested(String knowledgePageId);

        void onPayFeatureRequired(PayFeature payFeature);

    }

}

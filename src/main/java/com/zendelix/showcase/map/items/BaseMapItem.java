/*
 * Turns one BaseMap from the project data into a map list row and supplies the holder that shows
 * it. The constructor reads name, texts, help key and icon from the BaseMap, and asks the
 * OfflineMapSelector whether the map's pro and pay features grant access and which pay feature
 * applies. The holder inflates list_item_base_map, runs the shared MapItemHolder binding, then
 * shows or hides a preview image loaded through Glide.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.showcase.framework.adapter.ItemBinder;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.offline.OfflineMapSelector;
import com.zendelix.showcase.purchase.BillingManager;

import org.jetbrains.annotations.NotNull;

class BaseMapItem extends MapItem {

    /**
     * The BaseMap's name becomes the item's identity. No access level is set, so it keeps
     * MapItem's default of 0, and bindSelected takes its level-0 branch.
     */
    BaseMapItem(@NotNull OfflineMapSelector parent, @NotNull BaseMap baseMap) {
        super(baseMap.getName());

        setTitle(baseMap.getTitle());
        setSubtitle(baseMap.getSubtitle());
        setHelpKey(baseMap.getHelpKey());
        setIconUrl(baseMap.getIconUrl());
        // The pro flag is the selector's verdict on the map's pro feature combined with its pay
        // feature. It drives the 1 versus 0.3 alpha and the checked or unchecked pro icons.
        setProFeature(parent.canAccessWithFeature(baseMap.getProFeature(), baseMap.getPayFeature()));
        setPayFeature(parent.getPayFeature(baseMap.getPayFeature()));
    }

    @NotNull
    @Override
    public ItemType getType() {
        return ItemType.BASE_MAP;
    }

    @NotNull
    static ItemBinder<MapItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
        return new BaseMapHolder(context, glide, parent, host, mapFeatures);
    }

    private static class BaseMapHolder extends MapItemHolder {

        final ImageView preview = getView().findView(R.id.preview);

        BaseMapHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
            // Base maps use their own row layout, which must still contain the title,
            // pro_info_label, help_info_label, border_imageview and preview views looked up by the
            // holders.
            super(R.layout.list_item_base_map, context, glide, parent, host, mapFeatures);
        }

        @Override
        public void bind(@NonNull MapItem item) {
            super.bind(item);

            preview.setAlpha(alphaFor(item));

            if (item.getIconUrl() != null) {
                preview.setVisibility(View.VISIBLE);
                getGlide()
                        .load(OAImage.builder(item.getIconUrl()).build())
                        .into(preview);
            }
            else {
                preview.setVisibility(View.GONE);
            }
        }
    }
}

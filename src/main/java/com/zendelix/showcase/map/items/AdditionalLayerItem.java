/*
 * Describes an additional-layer entry in the map selection list together with the holder that
 * renders it. It is built the same way as an activity layer: id, title, subtitle, help key, icon
 * URL and access level go straight into the MapItem setters. Only getType differs, reporting
 * ADDITIONAL_LAYER. create returns a holder on the list_item_map_style layout that adds a preview
 * image to the shared MapItemHolder binding.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.showcase.framework.adapter.ItemBinder;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.purchase.BillingManager;

import org.jetbrains.annotations.NotNull;

class AdditionalLayerItem extends MapItem {

    /**
     * clientPermission becomes the access level that selects the icon variant in
     * MapItemHolder.bindSelected. The pro flag and pay feature stay unset, so the pro flag is
     * false.
     */
    AdditionalLayerItem(@NotNull String id, @NotNull String title, @Nullable String subtitle, @Nullable String helpKey, @Nullable String iconUrl, int clientPermission) {
        super(id);

        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setAccessLevel(clientPermission);
    }

    @NotNull
    @Override
    public ItemType getType() {
        return ItemType.ADDITIONAL_LAYER;
    }

    @NotNull
    static ItemBinder<MapItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
        return new AdditionalLayerHolder(context, glide, parent, host, mapFeatures);
    }

    private static class AdditionalLayerHolder extends MapItemHolder {

        final ImageView preview = getView().findView(R.id.preview);

        AdditionalLayerHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
            super(R.layout.list_item_map_style, context, glide, parent, host, mapFeatures);
        }

        @Override
        public void bind(@NonNull MapItem item) {
            super.bind(item);

            // Dims the preview together with the title and pro label: 0.3 unless the item is both
            // enabled and pro.
            preview.setAlpha(alphaFor(item));

            // A null icon URL hides the preview with GONE. Otherwise Glide loads the URL wrapped
            // by the OAImage builder into the preview.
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

/*
 * Models one activity-layer entry in the map selection list and supplies the view holder that
 * draws it. The constructor copies the given id, texts, help key, icon URL and access level into
 * the shared MapItem fields. create builds an ActivityLayerHolder on the list_item_map_style
 * layout. Its bind first runs the common MapItemHolder bind for enabled state, alpha and the help
 * button, then fills the preview image.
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

class ActivityLayerItem extends MapItem {

    /**
     * The id becomes the item's immutable name. clientPermission is stored as the access level
     * that MapItemHolder.bindSelected switches on: 0, 1 and 2 draw an icon after the title, and
     * any other value falls through to the pay-feature check. The pro flag is never set here, so
     * it keeps its default of false.
     */
    ActivityLayerItem(@NotNull String id, @NotNull String title, @Nullable String subtitle, @Nullable String helpKey, @Nullable String iconUrl, int clientPermission) {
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
        return ItemType.ACTIVITY_LAYER;
    }

    @NotNull
    static ItemBinder<MapItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
        return new ActivityLayerHolder(context, glide, parent, host, mapFeatures);
    }

    private static class ActivityLayerHolder extends MapItemHolder {

        final ImageView preview = getView().findView(R.id.preview);

        ActivityLayerHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
            super(R.layout.list_item_map_style, context, glide, parent, host, mapFeatures);
        }

        @Override
        public void bind(@NonNull MapItem item) {
            super.bind(item);

            // Uses the same alpha as the labels: 1 only for an enabled pro item, otherwise 0.3.
            preview.setAlpha(alphaFor(item));

            // Without an icon URL the preview is removed from the layout instead of showing an
            // empty frame.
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

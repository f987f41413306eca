/*
 * Defines the style row of the layer picker: a MapItem of type STYLE that carries a name, texts,
 * help key, icon URL and access level, plus its view holder. The holder inflates
 * list_item_map_style and lets MapItemHolder bind the shared parts. It then shows a preview loaded
 * from the icon URL, with transparency from alphaFor.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.showcase.framework.adapter.ItemBinder;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.purchase.BillingManager;

class StyleLayerItem extends MapItem {

    StyleLayerItem(
            String name,
            String title,
            String subtitle,
            String helpKey,
            String iconUrl,
            int accessLevel
    ) {
        super(name);

        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setAccessLevel(accessLevel);
    }

    @Override
    public ItemType getType() {
        return ItemType.STYLE;
    }

    static ItemBinder<MapItem> create(Context context, GlideRequests glide, ViewGroup parent,
                                      BaseDialogFragment dialogFragment, BillingManager sharedModel) {
        return new StyleViewHolder(context, glide, parent, dialogFragment, sharedModel);
    }

    private static class StyleViewHolder extends MapItemHolder {

        /**
         * Instance field initializers run after the super constructor returns, so the inflated
         * view already exists here.
         */
        final ImageView previewView = getView().findView(R.id.preview);

        StyleViewHolder(Context context, GlideRequests glide, ViewGroup parent,
                        BaseDialogFragment dialogFragment, BillingManager sharedModel) {
            super(R.layout.list_item_map_style, context, glide, parent, dialogFragment, sharedModel);
        }

        @Override
        public void bind(MapItem item) {
            super.bind(item);

            previewView.setAlpha(alphaFor(item));

            // Without an icon URL the preview is hidden, so a reused row does not show a leftover
            // image area.
            if (item.getIconUrl() != null) {
                previewView.setVisibility(View.VISIBLE);
                getGlide().load(
                        OAImage.builder(item.getIconUrl()).build())
                        .into(previewView);
            } else {
                previewView.setVisibility(View.GONE);
            }
        }

    }

}

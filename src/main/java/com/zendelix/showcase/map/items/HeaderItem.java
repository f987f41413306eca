/*
 * Represents a section heading in the map list. The item carries only a string-resource caption
 * and is bound by a plain ItemBinder on the view_header layout. The binder writes that caption and
 * ignores selection. Headers therefore lack the pro label, help button, border and preview handled
 * by MapItemHolder.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.framework.adapter.ItemBinder;

import org.jetbrains.annotations.NotNull;

class HeaderItem extends MapItem {

    HeaderItem(@StringRes int titleId) {
        super("");
        // The caption is stored as a resource id rather than a title, so hasTitle stays false for
        // headers.
        setCaptionRes(titleId);
    }

    @NotNull
    @Override
    public ItemType getType() {
        return ItemType.HEADER;
    }

    static ItemBinder<MapItem> create(Context context, GlideRequests glide, ViewGroup parent) {
        return new HeaderHolder(context, glide, parent);
    }

    private static class HeaderHolder extends ItemBinder<MapItem> {

        final TextView headerCaption = getView().findView(R.id.header_caption);

        HeaderHolder(Context context, GlideRequests glide, ViewGroup parent) {
            super(R.layout.view_header, context, glide, parent);
        }

        @Override
        public void bind(@NonNull MapItem item) {
            // Only the caption resource is shown; other MapItem fields are ignored.
            headerCaption.setText(item.getCaptionRes());
        }

        /**
         * Selection has no visual effect on a header row.
         */
        @Override
        public void bindSelected(@NonNull MapItem item, boolean isSelected) {
        }
    }
}

/*
 * Shows a flat list of category trees as rows with a title and passes a tap on a row, with that
 * row's tree, to an optional listener. Items are appended with addItems and dropped with
 * clearItems, each followed by a full redraw.
 */
package com.zendelix.showcase.content.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.category.CategoryTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView Adapter to display (Sub-)Categories
 */

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Backing list in display order; the positions given to bindCategory index into it.
     */
    private final List<CategoryTree> items = new ArrayList<>();

    @Nullable
    private OnCategoryClickListener listener;

    public interface OnCategoryClickListener {

        void onCategoryClick(CategoryTree tree);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.image_category);
            titleView = itemView.findViewById(R.id.text_category);
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(Collection<CategoryTree> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnCategoryClickListener(@Nullable OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CategoryViewHolder(inflater.inflate(R.layout.list_item_category_tree, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CategoryViewHolder.
        bindCategory((CategoryViewHolder) holder, position);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        final CategoryTree tree = items.get(position);

        // The icon is hidden whatever the tree holds; only the title is shown.
        holder.iconView.setVisibility(View.GONE);

        holder.titleView.setText(tree.getTitle());
        // The listener is read at click time, not bind time, so one set later still receives taps
        // on rows already bound.
        holder.itemView.setOnClickListener(view -> onCategoryClicked(tree, view));
    }

    private void onCategoryClicked(CategoryTree tree, View view) {
        // With no listener a tap does nothing.
        if (listener != null) {
            listener.onCategoryClick(tree);
        }
    }
}

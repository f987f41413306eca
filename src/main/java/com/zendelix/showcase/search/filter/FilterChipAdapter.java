/*
 * Shows filter items as chips and lets the user switch them. Tapping a chip whose item is active
 * marks the item inactive and rebinds it. An inactive chip becomes closeable, and tapping it or
 * its close button removes it together with any of its children in the list. The
 * FilterChipListener hears of both kinds of change. setItems replaces the whole list, while
 * keepInactiveOnly and countInactive work from the active flag of FilterItem.
 */
package com.zendelix.showcase.search.filter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.views.ChipView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilterChipAdapter extends RecyclerView.Adapter {

    public interface FilterChipListener {
        void onChipSelected(FilterItem filterItem);

        void onChipRemoved(FilterItem filterItem);
    }

    /**
     * Backing list for every position. Each change below is followed by the matching notify call
     * so RecyclerView's positions stay in step with it.
     */
    private final List<FilterItem> items = new ArrayList<>();
    private FilterChipListener listener;

    /**
     * Holds the ChipView that createChipViewHolder builds in code, with no layout inflation.
     */
    static class ChipViewHolder extends RecyclerView.ViewHolder {
        private final ChipView chipView;

        ChipViewHolder(ChipView chipView) {
            super(chipView);
            this.chipView = chipView;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createChipViewHolder is the only place that creates holders.
        bindChipViewHolder((ChipViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChipViewHolder(parent, viewType);
    }

    FilterChipAdapter() {
    }

    /**
     * Copies the items into this adapter's own list and redraws every position, so later adds or
     * removes on the caller's collection do not reach the adapter.
     */
    public void setItems(Collection<? extends FilterItem> filterItems) {
        items.clear();
        items.addAll(filterItems);
        notifyDataSetChanged();
    }

    /**
     * position is -1 (RecyclerView.NO_POSITION) when the holder has lost its adapter position;
     * nothing happens then. After the item itself, each of its children still in the list is
     * removed and notified separately. Example: in [Tours, Difficulty, Region], with Difficulty a
     * child of Tours, closing position 0 removes Tours, then finds Difficulty at index 0 and
     * removes it, leaving [Region]. The listener is told once, about Tours only.
     */
    private void removeAt(int position) {
        FilterItem removed = position != -1 ? items.remove(position) : null;

        if (removed != null) {
            notifyItemRemoved(position);

            for (FilterItem e : removed.getChildren()) {
                int childPosition = items.indexOf(e);

                if (childPosition != -1) {
                    items.remove(childPosition);
                    notifyItemRemoved(childPosition);
                }
            }

            if (listener != null) {
                listener.onChipRemoved(removed);
            }
        }
    }

    int countInactive() {
        int count = 0;

        for (FilterItem item : items) {
            if (!item.isActive()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Builds a new list rather than removing in place, then hands it to setItems, which redraws
     * every chip.
     */
    public void keepInactiveOnly() {
        List<FilterItem> keptItems = new ArrayList<>();

        for (FilterItem item : items) {
            if (!item.isActive()) {
                keptItems.add(item);
            }
        }

        setItems(keptItems);
    }

    public ChipViewHolder createChipViewHolder(ViewGroup parent, int viewType) {
        ChipView view = new ChipView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 8 dp of horizontal text padding on each side, converted to pixels for the current
        // display density.
        int padding = DisplayUtils.dpToPixelSize(parent.getContext(), 8.0F);
        view.setTextPadding(padding, 0, padding, 0);

        return new ChipViewHolder(view);
    }

    public void bindChipViewHolder(final ChipViewHolder holder, int position) {
        final FilterItem item = items.get(position);

        ChipView view = holder.chipView;
        // The plain title is set first. For an active item with a count it is replaced below, e.g.
        // "Hiking (12)" for title Hiking and count 12.
        view.setHtmlText(item.getTitle());

        String itemColor = item.getColor();

        if (item.isActive()) {
            if (item.hasCount()) {
                view.setHtmlText(item.getTitle().concat(" (").concat(item.getCount()).concat(")"));
            }

            // Interaction

            view.setOnClickListener(v -> FilterChipAdapter.this.onChipTapped(item, holder, v));
            // Holders are recycled, so a view last bound to an inactive item could still carry its
            // close listener and close button; both are cleared here.
            view.setOnCloseClickListener(null);
            view.setCloseable(false);

            // Color

            boolean darkMode = LayoutBuilder.isDarkMode(holder.itemView.getContext());

            // With an item color, only the outline takes that color; without one, a gray outline
            // is used. In both cases the fill and text colors follow dark mode the same way.
            if (itemColor != null) {
                if (darkMode) {
                    view.setTextColorRes(R.color.oa_white);
                    view.setColorRes(R.color.oa_gray_27);
                } else {
                    view.setTextColorRes(R.color.oa_gray_27);
                    view.setColorRes(R.color.oa_white);
                }

                view.setOutlineColor(ColorUtils.parseColorOrZero(itemColor));
            } else {
                if (darkMode) {
                    view.setTextColorRes(R.color.oa_white);
                    view.setColorRes(R.color.oa_gray_27);
                } else {
                    view.setTextColorRes(R.color.oa_gray_27);
                    view.setColorRes(R.color.oa_white);
                }

                view.setOutlineColorRes(R.color.oa_gray_c7);
            }
        } else {
            // One listener serves both the chip body and its close button, so either one removes
            // the item.
            View.OnClickListener onClickListener = v -> FilterChipAdapter.this.onChipCloseClicked(holder, v);

            // Interaction

            view.setOnClickListener(onClickListener);
            view.setOnCloseClickListener(onClickListener);
            view.setCloseable(true);

            // Color

            if (itemColor != null) {
                // Filled with the item's own color under white text.
                view.setTextColorRes(R.color.oa_white);
                view.setColor(ColorUtils.parseColorOrZero(itemColor));
            } else {
                // Without a color, the chip gets a gray fill and dark text.
                view.setTextColorRes(R.color.oa_gray_27);
                view.setColorRes(R.color.oa_gray_b7);
            }
        }
    }

    /**
     * Only changes the active flag and rebinds this position, so the same chip redraws as
     * closeable. The item stays in the list until its close is tapped.
     */
    private void onChipTapped(FilterItem item, ChipViewHolder holder, View v) {
        item.setActive(false);
        notifyItemChanged(holder.getAdapterPosition());

        if (listener != null) {
            listener.onChipSelected(item);
        }
    }

    /**
     * The position is read at tap time because earlier removals may have moved it since binding.
     */
    private void onChipCloseClicked(ChipViewHolder holder, View v) {
        removeAt(holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setListener(FilterChipListener listener) {
        this.listener = listener;
    }

}

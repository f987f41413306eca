/*
 * Tracks which items of a paged list are selected by keeping their ids in an insertion-ordered
 * set, and ties that set to an action mode bar started through the host fragment. Each change of
 * selection goes through updateActionMode, which starts the bar on the first selected id, retitles
 * it with the count and finishes it once the set is empty; the bar's destroy callback clears the
 * set in turn. The nested decoration reads the same set through isPositionSelected to shade
 * selected rows and draw checkbox icons over them. Selected ids survive recreation through
 * saveState and restoreState.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.ObjectUtils;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.adapter.PagingAdapter;
import com.zendelix.units.PlaceholderBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Superclass of PagingAdapters that support selection of one or multiple items.
 *
 * @param <T> Model type.
 */
public abstract class SelectionAdapter<T extends Identifiable> extends PagingAdapter<T>
        implements ActionMode.Callback {

    /**
     * Judges content only by the last-modified timestamp, so snippets with equal timestamps count
     * as the same even if other fields differ; a missing item, meta or timestamp gives null, so
     * two items both lacking one are equal, while null against a set value is not.
     */
    public static class TimestampComparator<T extends OoiSnippet> implements ContentComparator<T> {

        @Override
        public boolean areContentsSame(T oldItem, T newItem) {
            String oldTimestamp = null;
            if (oldItem != null && oldItem.getMeta() != null && oldItem.getMeta().getTimestamp() != null) {
                oldTimestamp = oldItem.getMeta().getTimestamp().getLastModifiedAt();
            }

            String newTimestamp = null;
            if (newItem != null && newItem.getMeta() != null && newItem.getMeta().getTimestamp() != null) {
                newTimestamp = newItem.getMeta().getTimestamp().getLastModifiedAt();
            }
            return ObjectUtils.nullSafeEquals(oldTimestamp, newTimestamp);
        }
    }

    private final Context context;
    private final BaseFragment.HostCallbacks host;
    /**
     * Ids of selected items in the order they were first selected; the LinkedHashSet keeps that
     * order for getSelectedItems and saveState and ignores a second add of the same id.
     */
    private final Set<String> selectedIds;
    private OAX oax;
    private FormatterFactory helper;
    private boolean selectionEnabled;
    /**
     * Menu resources for the action mode; when null or empty, setItemSelected refuses every
     * change, so nothing can be selected.
     */
    private final int[] menuIds;
    /**
     * Non-null exactly while an action mode started by this adapter is open, which is what
     * isInActionMode reports.
     */
    private ActionMode actionMode;

    /**
     * @param fragment       BaseFragment
     * @param contextMenuIds Menu bar ids for the action view.
     */
    public SelectionAdapter(BaseFragment fragment, @MenuRes int[] contextMenuIds) {
        super(fragment);
        context = fragment.requireContext();
        host = fragment.getHostCallbacks();
        selectionEnabled = false;
        selectedIds = new LinkedHashSet<>();
        menuIds = contextMenuIds;
    }

    /**
     * The first selection starts the mode and redraws every row once; later calls only retitle it
     * with the plural entry text, e.g. three ids give the quantity text for 3; an empty set
     * finishes an open mode.
     */
    private void updateActionMode() {
        if (!selectedIds.isEmpty()) {
            if (actionMode == null) {
                actionMode = host.startActionMode(this);
                notifyDataSetChanged();
            }

            actionMode.setTitle(PlaceholderBuilder.ofQuantity(context, R.plurals.entry_quantity,
                    selectedIds.size()).getText());
        } else if (actionMode != null) {
            // Finishing also triggers onDestroyActionMode, which clears the set and nulls the
            // field as well; the reset here allows a fresh mode on the next selection.
            actionMode.finish();
            actionMode = null;
        }
    }

    public boolean isInActionMode() {
        return actionMode != null;
    }

    /**
     * @param item Model type.
     * @return True if the indicated item is selected.
     */
    protected boolean isSelected(@Nullable T item) {
        // A null item counts as unselected.
        return item != null && selectedIds.contains(item.getId());
    }

    /**
     * @param position Int
     * @return True if the indicated item is selected.
     */
    protected boolean isPositionSelected(int position) {
        return isSelected(getItem(position));
    }

    /**
     * @param item     Model type.
     * @param selected Boolean
     * @return True if we updated our selected values.
     */
    protected boolean setItemSelected(@NonNull T item, boolean selected) {
        // Without context menu ids selection is refused, and false tells the caller nothing
        // changed.
        if (menuIds == null || menuIds.length == 0) {
            return false;
        }

        // Update selection status of the item.
        if (selected) {
            selectedIds.add(item.getId());
        } else {
            selectedIds.remove(item.getId());
        }

        // Start or update action mode
        updateActionMode();
        // Only the touched row is rebound, found by its id because the caller passes the item
        // rather than its position.
        notifyItemChanged(indexOfId(item.getId()));
        return true;
    }

    public void clearSelection() {
        selectedIds.clear();
        updateActionMode();
    }

    /**
     * @return Snippets that are selected.
     */
    public List<T> getSelectedItems() {
        // Maps each selected id back to its current item in selection order; entries that come
        // back null are dropped, so the result can be shorter than the selection.
        List<T> snippets = new ArrayList<>();
        for (String item : selectedIds) {
            snippets.add(getItem(indexOfId(item)));
        }
        CollectionUtils.removeNulls(snippets);
        return snippets;
    }

    public void saveState(@NonNull Bundle state) {
        // Nothing is written for an empty selection, so restoreState then finds no array and keeps
        // its current set.
        if (!selectedIds.isEmpty()) {
            state.putStringArray("selected_item_ids", selectedIds.toArray(new String[]{}));
        }
    }

    public void restoreState(Bundle state) {
        // The local array shadows the field, hence this.selectedIds below.
        String[] selectedIds = state.getStringArray("selected_item_ids");
        if (selectedIds != null) {
            this.selectedIds.clear();
            this.selectedIds.addAll(Arrays.asList(selectedIds));
        }
        // Runs even when no array was saved, so an open mode with an empty set is finished.
        notifyDataSetChanged();
        updateActionMode();
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    @Nullable
    public OAX getOax() {
        return oax;
    }

    @Nullable
    public FormatterFactory getHelper() {
        return helper;
    }

    /**
     * Requires every listed item to have a non-null id, since equals is called on it.
     */
    private static boolean matchesId(String id, Identifiable identifiable) {
        return identifiable.getId().equals(id);
    }

    /**
     * @param id String
     * @return First index of given id.
     */
    public int indexOfId(@NonNull final String id) {
        // Scans the adapter's items through indexOf; the first item with a matching id wins.
        return indexOf(identifiable -> matchesId(id, identifiable));
    }

    public void setOax(OAX oax) {
        this.oax = oax;
        // The formatter factory is rebuilt from the OAX context on each call, so getHelper returns
        // null until setOax has run once.
        this.helper = FormatterFactory.fromContext(oax.getContext());
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        // Only a real change redraws the list, so repeated calls with the same value cost nothing.
        final boolean changed = selectionEnabled != this.selectionEnabled;
        this.selectionEnabled = selectionEnabled;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Zero entries name no menu resource and are skipped; returning true lets the action mode
        // start.
        if (menuIds != null) {
            for (int contextMenuId : menuIds) {
                if (contextMenuId != 0) {
                    mode.getMenuInflater().inflate(contextMenuId, menu);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // False leaves the click unhandled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clear action mode
        selectedIds.clear();
        // Runs whenever the mode ends, both from updateActionMode and when the user closes the
        // bar, so the selection is cleared to match.
        actionMode = null;
        notifyDataSetChanged();
    }

    /**
     * Draws selection state for a RecyclerView whose adapter is a SelectionAdapter: onDraw shades
     * selected rows beneath their content, onDrawOver draws a checkbox icon in each row's
     * top-right corner.
     */
    public static class SelectionDecoration extends RecyclerView.ItemDecoration {

        private final int iconPadding;
        private final Bitmap checkedIcon;
        private final Bitmap uncheckedIcon;
        private final Paint paint;
        private final int selectedColor;

        public SelectionDecoration(Context context) {
            checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checked_checkbox);
            uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_unchecked_checkbox);
            paint = new Paint();
            paint.setAntiAlias(true);

            selectedColor = ContextCompat.getColor(context, R.color.oa_darker_gray);
            // Gap in pixels from the row's top and right edges to the icon, derived from 8 dp.
            iconPadding = DisplayUtils.dpToPixelSize(context, 8.0F);
        }

        @Override
        public void onDraw(@NonNull final Canvas c, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
            super.onDraw(c, parent, state);
            RecyclerView.Adapter rawAdapter = parent.getAdapter();
            // Any other adapter gets no decoration.
            if (rawAdapter instanceof SelectionAdapter) {
                SelectionAdapter<? extends Identifiable> adapter = (SelectionAdapter<?>) parent.getAdapter();
                int itemCount = parent.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    View view = parent.getChildAt(i);
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    // HeaderViewHolder rows are neither shaded nor given a checkbox.
                    if (!(holder instanceof HeaderViewHolder)) {
                        boolean isSelected = adapter.isPositionSelected(holder.getAdapterPosition());
                        if (isSelected) {
                            paint.setColor(selectedColor);
                            // Clears any dark-mode tint left by onDrawOver, since both methods
                            // share one Paint.
                            paint.setColorFilter(null);
                            c.drawRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), paint);
                        }
                    }
                }
            }
        }

        @Override
        public void onDrawOver(@NonNull final Canvas c, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            RecyclerView.Adapter rawAdapter = parent.getAdapter();
            if (rawAdapter instanceof SelectionAdapter) {
                SelectionAdapter<? extends Identifiable> adapter = (SelectionAdapter<?>) parent.getAdapter();
                int itemCount = parent.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    View view = parent.getChildAt(i);
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    if (!(holder instanceof HeaderViewHolder)) {
                        // In dark mode the icons are tinted with SRC_IN, keeping their shape but
                        // replacing their colour; the filter stays on the Paint until onDraw
                        // clears it.
                        if (LayoutBuilder.isDarkMode(parent.getContext())) {
                            paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(parent.getContext(), R.color.customer_colors__group_b), PorterDuff.Mode.SRC_IN));
                        }
                        // Example: a row with right edge 1080, a 48 px icon and 24 px padding puts
                        // the icon at x 1008, 24 px below the row's top.
                        int iconX = view.getRight() - checkedIcon.getWidth() - iconPadding;
                        int iconY = view.getTop() + iconPadding;
                        boolean isSelected = adapter.isPositionSelected(holder.getAdapterPosition());
                        if (isSelected) {
                            c.drawBitmap(checkedIcon, iconX, iconY, paint);
                        } else if (adapter.getSelectedItems().size() > 0) {
                            c.drawBitmap(uncheckedIcon, iconX, iconY, paint);
                        }
                    }
                }
            }
        }
    }
}

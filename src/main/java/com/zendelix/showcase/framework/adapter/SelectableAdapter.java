package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for selecting multiple items.
 */
public abstract class SelectableAdapter<T> extends RecyclerView.Adapter<SelectableAdapter.ItemViewHolder<T>> {

    /**
     * SelectionListener which can be attached to the SelectableAdapter.
     */
    public interface SelectionListener<T> {

        void onElementClicked(T item, boolean selected);
    }

    private final Context context;

    private final ArrayList<T> items;

    private final ArrayList<T> selectedItems;

    private SelectionListener<T> listener;

    /**
     * Creates a new {@link SelectableAdapter}.
     * May be used to create several adapters which have default information like the {@link #context} of the app.
     *
     * @param context a context
     */
    protected SelectableAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        selectedItems = new ArrayList<>();
    }

    /**
     * SelectionListener setter.
     *
     * @param listener the selection listener for this adapter
     */
    public void setSelectionListener(SelectionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets the items and selected items of the recycler view.
     *
     * @param items the all items
     * @param selectedItems the selected items
     */
    public void setItems(Collection<? extends T> items, Collection<? extends T> selectedItems) {
        this.items.clear();
        this.items.addAll(items);

        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder<>(createItemBinder(context, parent, viewType));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<T> holder, int position) {
        // Selection is looked up with contains(), so it relies on the item's equals(); an equal
        // but distinct instance counts as selected.
        final T item = items.get(position);
        final ItemBinder<T> binder = holder.getBinder();
        // Selection state is bound before the content, so bind() may build on the state that
        // bindSelected() just set.
        binder.bindSelected(item, selectedItems.contains(item));
        binder.bind(item);
        final int type = getItemViewType(position);

        // Only clickable types get a click listener; a recycled holder keeps the listener from its
        // previous item, and setClickable(false) alone does not remove it.
        if (isItemClickable(type)) {
            binder.getView()
                    .getView()
                    .setOnClickListener(view -> handleItemClick(item, type, view));
            binder.getView().getView().setLongClickable(false);
        }
        else {
            binder.getView().getView().setClickable(false);
        }
    }

    /**
     * Handles a click on an item in the recycler view.
     *
     * @param item the item to be clicked
     * @param type the view type of the item
     * @param view the view of the item
     */
    private void handleItemClick(Object item, int type, View view) {
        // A click toggles: an item not yet selected becomes selected, a selected one may be
        // deselected.
        boolean selected = !selectedItems.contains(item);
        if (selected) {
            // item was not selected before
            if (!isSingleSelection(type)) {
                // Only one item of this type may be selected, so we need to deselect all other items of the type
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    // A selected item that is no longer in items gives indexOf -1, which is then
                    // passed to getItemViewType.
                    final int otherType = getItemViewType(items.indexOf(selectedItems.get(i)));
                    if (type == otherType) {
                        selectedItems.remove(i);
                    }
                }
            }

            // The unchecked cast is sound because items only holds T and the click listener passes
            // the bound item.
            selectedItems.add((T) item);
        }
        else {
            // item was selected before, deselect it only when items of this type are selected individually
            if (isSingleSelection(type)) {
                selectedItems.remove(item);
            }
        }
        // The whole list is refreshed, because dropping other items of the type can change rows
        // anywhere.
        notifyDataSetChanged();

        if (listener != null) {
            listener.onElementClicked((T) item, selected);
        }
    }

    protected Context getContext() {
        return context;
    }

    protected List<T> getItems() {
        // Returns the live backing list, not a copy; changes made through it show only after the
        // adapter is notified.
        return items;
    }

    /**
     * Creates a binder for the recycler view depending on the view type.
     *
     * @param context the context
     * @param parent the parent of the view
     * @param type the view type
     * @return an item binder
     */
    protected abstract ItemBinder<T> createItemBinder(Context context, ViewGroup parent, int type);

    /**
     * Checks if the item of the given view type is clickable.
     *
     * @param viewType the view type
     * @return true, when the item is clickable, false otherwise
     */
    protected abstract boolean isItemClickable(int viewType);

    /**
     * Checks if items of the given view type are selected individually, i.e. independently of the other items of
     * that type.
     *
     * @param viewType the view type
     * @return true, when the items are selected individually, false when selecting an item deselects the other
     * items of that type
     */
    protected abstract boolean isSingleSelection(int viewType);

    /**
     * Holds the binder, so a recycled holder is bound again through the same binder instead of
     * looking its views up once more.
     */
    protected static class ItemViewHolder<T> extends RecyclerView.ViewHolder {

        private final ItemBinder<T> binder;

        public ItemViewHolder(ItemBinder<T> binder) {
            super(binder.getView().getView());

            this.binder = binder;
        }

        public ItemBinder<T> getBinder() {
            return binder;
        }
    }
}

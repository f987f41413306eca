/*
 * Presents a hierarchy of parcelable TreeItem nodes as a flat RecyclerView list. Rows with
 * children expand and collapse in place, and leaf rows are checked in single-select or
 * multi-select mode. The fragment keeps the full top-level list and a label-filtered list, and
 * hands the filtered one to TreeAdapter. TreeAdapter flattens it into visible rows and changes the
 * nodes' selected flags directly. On a node with children the selected flag means expanded, so
 * results are gathered from leaves only. Leaf clicks reach the fragment through the adapter's
 * callback and go on to its OnChildSelectionListener if one is set, and both lists are parceled
 * across state saves and relinked afterwards.
 */
package com.zendelix.showcase.framework;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.membership.OaxClientFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Factory arguments set in newInstance are read in onCreateView to configure the adapter, so items
 * can be passed with setItems before or after the view exists.
 */
@Keep
public class TreePickerFragment extends OaxClientFragment {

    /**
     * Tree node whose parent link is set by the parent's constructor rather than passed in, so a
     * tree is built bottom-up: children first, then the node that owns them. The selected flag has
     * two roles: on a leaf it is the check state, and on a node with children the adapter uses it
     * as the expanded state.
     */
    public static class TreeItem implements Parcelable {

        @NonNull
        private final List<TreeItem> children;

        @Nullable
        private final String        imageUrl;

        @ColorInt
        private final int           color;

        @NonNull
        private final String        label;

        @Nullable
        private final String        id;

        @Nullable
        private final String        subtitle;

        /**
         * Filled in by the owning node's constructor or parcel constructor and left null for
         * roots, which lets getDepth and refreshItem stop climbing.
         */
        @Nullable
        private       TreeItem      parent;

        private boolean selected;
        /**
         * Only consulted by the adapter when showAllInElements is on: a checked exclusive leaf
         * clears its siblings, and a checked non-exclusive leaf clears its exclusive siblings.
         */
        private boolean exclusive;

        public TreeItem(
            @NonNull String label,
            @Nullable String id,
            @Nullable String imageUrl,
            @ColorInt int color,
            @NonNull List<TreeItem> children
        ) {

            this.label = label;
            this.id = id;
            this.subtitle = null;
            this.imageUrl = imageUrl;
            this.color = color;
            // The list stored here, not the caller's argument, is the one whose members get their
            // parent set below and that getChildren returns.
            this.children = CollectionUtils.safeCopy(children);
            this.selected = false;
            this.exclusive = false;

            // Points each child back at this node; a child placed under two nodes ends up pointing
            // at whichever was built last.
            for (TreeItem child : this.children) {
                child.parent = this;
            }
        }

        /**
         * Same as the five-argument constructor but also keeps a subtitle.
         */
        public TreeItem(
            @NonNull String label,
            @Nullable String id,
            @Nullable String subtitle,
            @Nullable String imageUrl,
            @ColorInt int color,
            @NonNull List<TreeItem> children
        ) {

            this.label = label;
            this.id = id;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
            this.color = color;
            this.children = CollectionUtils.safeCopy(children);
            this.selected = false;
            this.exclusive = false;

            for (TreeItem child : this.children) {
                child.parent = this;
            }
        }

        /**
         * Used by the Bundle restore in onCreate and recursively by the parcel constructor to
         * rebuild children.
         */
        public static final Creator<TreeItem> CREATOR = new Creator<TreeItem>() {
            // @formatter:off
            @Override
            public TreeItem createFromParcel(Parcel in) {return new TreeItem(in);}
            // @formatter:on

            // @formatter:off
            @Override
            public TreeItem[] newArray(int size) {return new TreeItem[size];}
            // @formatter:on
        };

        public
        @Nullable
        TreeItem getParent() {
            return this.parent;
        }

        /**
         * Counts ancestors by walking parent links starting from -1. A root gives 0, and an item
         * under a parent under a root runs the loop three times and gives 2. The adapter uses this
         * to darken nested rows.
         */
        public int getDepth() {
            int i = -1;
            TreeItem parent = this;
            while (parent != null) {
                parent = parent.getParent();
                i++;
            }

            return i;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public boolean isExclusive() {
            return this.exclusive;
        }

        /**
         * Reports whether any leaf below is checked, recursing through nested parents and ignoring
         * their own flags, which mean expanded. The loop breaks on the first child that yields
         * true, so a false from an earlier subtree does not stick.
         */
        public boolean hasSelectedDescendant() {
            boolean descendantSelected = false;
            for (TreeItem child : this.children) {
                if (child.hasChildren()) {
                    descendantSelected = child.hasSelectedDescendant();
                } else if (child.isSelected()) {
                    descendantSelected = true;
                }

                if (descendantSelected) {
                    break;
                }
            }

            return descendantSelected;
        }

        public
        @NonNull
        List<TreeItem> getChildren() {
            return this.children;
        }

        public boolean hasChildren() {
            return this.children != null && !this.children.isEmpty();
        }

        @Nullable
        public String getId() {
            return this.id;
        }

        public
        @Nullable
        String getSubtitle() {
            return this.subtitle;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other shifts every later value. Parent links are not parceled, so a restored root
         * has no parent and its descendants are re-linked below.
         */
        TreeItem(Parcel in) {
            this.label = in.readString();
            this.id = in.readString();
            this.subtitle = in.readString();
            this.imageUrl = in.readString();
            this.color = in.readInt();

            // Children are rebuilt recursively through CREATOR, and each one restores its own
            // subtree before this node adopts it.
            this.children = in.createTypedArrayList(CREATOR);

            this.selected = in.readByte() != 0;
            this.exclusive = in.readByte() != 0;

            // createTypedArrayList can return null, which is also why hasChildren checks for null.
            if (this.children != null) {
                for (TreeItem child : this.children) {
                    child.parent = this;
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.label);
            dest.writeString(this.id);
            dest.writeString(this.subtitle);
            dest.writeString(this.imageUrl);
            dest.writeInt(this.color);

            // Writes the size and then each child through its own writeToParcel, so the whole
            // subtree goes into the parcel; the parent link is left out so the tree is written
            // without a cycle.
            dest.writeTypedList(this.children);

            dest.writeByte((byte) (this.selected ? 1 : 0));
            dest.writeByte((byte) (this.exclusive ? 1 : 0));
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
        }

        @Nullable
        public String getImageUrl() {
            return this.imageUrl;
        }

        @ColorInt
        public int getColor() {
            return this.color;
        }

        public
        @NonNull
        String getLabel() {
            return this.label;
        }

        /**
         * Identity is the id alone, so label, selection and children are ignored, and two items
         * whose ids are both null are equal. refreshItem uses equals only for non-null ids for
         * that reason.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final TreeItem treeItem = (TreeItem) o;
            return Objects.equals(this.id, treeItem.id);
        }

        @Override
        public int hashCode() {
            return this.id != null ? this.id.hashCode() : 0;
        }
    }

    /**
     * Creates a new picker that allows multi-selection of {@link TreePickerFragment.TreeItem}s
     */
    public static TreePickerFragment newInstance() {
        // Each overload delegates to the next with the remaining flags false, ending in the
        // five-flag version that writes the Bundle.
        return TreePickerFragment.newInstance(false);
    }

    /**
     * Creates a new picker
     *
     * @param singleSelect if true, only one child {@link TreePickerFragment.TreeItem} can be selected
     * @return {@link TreePickerFragment} instance
     */
    public static TreePickerFragment newInstance(boolean singleSelect) {
        return TreePickerFragment.newInstance(singleSelect, false);
    }

    /**
     * Creates a new picker
     *
     * @param singleSelect if true, only one child {@link TreePickerFragment.TreeItem} can be selected
     * @param bottomSpacer if true, renders a bottom spacer
     * @return {@link TreePickerFragment} instance
     */
    public static TreePickerFragment newInstance(boolean singleSelect, boolean bottomSpacer) {
        return TreePickerFragment.newInstance(singleSelect, bottomSpacer, false);
    }

    /**
     * Creates a new picker
     *
     * @param singleSelect      if true, only one child {@link TreePickerFragment.TreeItem} can be selected
     * @param bottomSpacer      if true, renders a bottom spacer
     * @param hideRadioInSingle if true, hides the radio button when singleSelect is enabled
     * @return {@link TreePickerFragment} instance
     */
    public static TreePickerFragment newInstance(boolean singleSelect, boolean bottomSpacer, boolean hideRadioInSingle) {
        return TreePickerFragment.newInstance(singleSelect, bottomSpacer, hideRadioInSingle, false);
    }

    /**
     * Creates a new picker
     *
     * @param singleSelect      if true, only one child {@link TreePickerFragment.TreeItem} can be selected
     * @param bottomSpacer      if true, renders a bottom spacer
     * @param hideRadioInSingle if true, hides the radio button when singleSelect is enabled
     * @return {@link TreePickerFragment} instance
     */
    public static TreePickerFragment newInstance(boolean singleSelect, boolean bottomSpacer, boolean hideRadioInSingle, boolean isShowAllInElements) {
        return TreePickerFragment.newInstance(singleSelect, bottomSpacer, hideRadioInSingle, isShowAllInElements, false);
    }

    /**
     * Creates a new picker
     *
     * @param singleSelect      if true, only one child {@link TreePickerFragment.TreeItem} can be selected
     * @param bottomSpacer      if true, renders a bottom spacer
     * @param hideRadioInSingle if true, hides the radio button when singleSelect is enabled
     * @return {@link TreePickerFragment} instance
     */
    public static TreePickerFragment newInstance(boolean singleSelect, boolean bottomSpacer, boolean hideRadioInSingle, boolean showAllInElements, boolean isDisableCrossSubSelection) {

        // Keys here must match the getBoolean lookups in onCreateView, where an absent key falls
        // back to false.
        Bundle args = new Bundle();

        args.putBoolean("single_select", singleSelect);
        args.putBoolean("bottom_spacer", bottomSpacer);
        args.putBoolean("hide_single_selection_radio_button", hideRadioInSingle);
        args.putBoolean("is_showing_all_in_elements", showAllInElements);
        args.putBoolean("disable_cross_sub_selection", isDisableCrossSubSelection);

        final TreePickerFragment treePickerFragment = new TreePickerFragment();
        treePickerFragment.setArguments(args);

        return treePickerFragment;
    }

    public interface OnChildSelectionListener {
        void onChildSelectionChanged(
            @NonNull TreeItem treeItem,
            boolean selected,
            @NonNull List<TreeItem> selectedItems
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore runs before onCreateView, so the adapter created there picks up the restored
        // lists.
        if (savedInstanceState != null) {
            this.items = savedInstanceState.getParcelableArrayList("items");
            this.filteredItems = savedInstanceState.getParcelableArrayList("filtered_items");
            // Unparceling gives the two lists separate node objects even where they were shared
            // before saving. Relinking points filtered entries back at the nodes in items, so
            // selections made afterwards remain when filter switches back to the full list.
            this.filteredItems = relinkFiltered(this.items, this.filteredItems);
        }
    }

    /**
     * Maps each filtered entry to a top-level node in items with the same label, scanning items
     * forward only, so filtered must be a label subsequence of items in the same order. For items
     * labelled A, B, C and filtered B, C the result is items[1], items[2]. For filtered C, B the
     * scan runs past the end looking for B, and the unlinked filtered list is returned as is.
     */
    private static List<TreeItem> relinkFiltered(List<TreeItem> items, List<TreeItem> filtered) {
        if (items == null || filtered == null) {
            return filtered;
        }
        final List<TreeItem> out = new ArrayList<>();
        int next = 0;
        for (TreeItem f : filtered) {
            // With duplicate labels the first unused match is taken; the next++ below keeps one
            // node from being matched twice.
            while (next < items.size() && !Objects.equals(items.get(next).label, f.label)) {
                next++;
            }
            // A filtered entry with no remaining match abandons relinking entirely instead of
            // returning a partial list.
            if (next >= items.size()) {
                return filtered;
            }
            out.add(items.get(next++));
        }
        return out;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {

        // The layout must provide a recycler_view id, looked up through the holder.
        final LayoutHolder lh = LayoutHolder.inflate(R.layout.fragment_tree_picker, inflater, container);

        final RecyclerView recyclerView = lh.findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(DividerConfig.builder()
            .setDrawLast(true)
            .build(this.getContext())));

        // Enables exclusive items that deselect their siblings when selected
        final boolean isShowingAllInElements = this.getArguments() != null && this.getArguments().getBoolean("is_showing_all_in_elements", false);
        // This flag can be used if more than one elements can be selected (single select disabled)
        // but it disables cross selection between different sections/categories
        final boolean isDisableCrossSubSelection = this.getArguments() != null && this.getArguments().getBoolean("disable_cross_sub_selection", false);
        // The adapter is kept in a field for getSelectedItems and refreshAdapter. Its callback
        // forwards to notifyChildSelectionChanged, which reads the listener field at call time
        // rather than capturing it now.
        recyclerView.setAdapter(this.adapter = new TreeAdapter(
            this.getArguments() != null && this.getArguments().getBoolean("single_select", false),
            this.getArguments() != null && this.getArguments().getBoolean("hide_single_selection_radio_button", false),
            isShowingAllInElements,
            isDisableCrossSubSelection,
            (treeItem, selected, selectedItems) -> this.notifyChildSelectionChanged(treeItem, selected, selectedItems)));

        // Covers items set before the view existed or restored in onCreate, when refreshAdapter
        // had no adapter to update.
        if (this.items != null) {
            this.refreshAdapter();
        }

        final View view = lh.getView();

        // The 60 dp padding is converted to pixels for the current display density.
        if (this.getArguments() != null && this.getArguments().getBoolean("bottom_spacer", false)) {
            view.setPadding(
                0,
                0,
                0,
                DisplayUtils.dpToPixelSize(this.requireContext(), 60.0f)
            );
        }

        return view;
    }

    /**
     * May stay null; every callback checks it before use.
     */
    @BaseFragment.FragmentDependency
    private OnChildSelectionListener listener;
    /**
     * Top-level nodes as given to setItems; filter always searches this list, not the filtered
     * one.
     */
    private List<TreeItem> items;
    /**
     * Either items itself or a subset of its top-level nodes; this is what the adapter displays.
     */
    private List<TreeItem> filteredItems;
    private TreeAdapter adapter;

    private void notifyChildSelectionChanged(
        @NonNull TreeItem treeItem,
        boolean selected,
        List<TreeItem> selectedItems
    ) {

        final OnChildSelectionListener listener = this.listener;
        if (listener != null) {
            listener.onChildSelectionChanged(treeItem, selected, selectedItems);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both lists are saved only when items are set. filteredItems is always assigned together
        // with items, through setItems, clearItems or filter.
        if (this.items != null) {
            // Copied into an ArrayList because the Bundle stores parcelable lists of that type;
            // the copy holds the same node objects.
            outState.putParcelableArrayList("items", new ArrayList<>(this.items));
            outState.putParcelableArrayList("filtered_items", new ArrayList<>(this.filteredItems));
        }

        super.onSaveInstanceState(outState);
    }

    @Keep
    public List<TreeItem> getSelectedItems() {
        // adapter is created in onCreateView, so this needs the view to exist. Returns checked
        // leaves under the currently filtered roots, including leaves under collapsed parents.
        return this.adapter.getCheckedItems();
    }

    public void clearItems() {
        // Leaves the adapter alone, so it keeps showing the old rows until the next setItems.
        this.items = null;
        this.filteredItems = null;
    }

    /**
     * Sets the tree items to show in the picker. Only sets the items if they do not already exist.
     * If you need to set them again, call clearItems() first.
     *
     * @param treeItems items
     */
    public void setItems(List<TreeItem> treeItems) {
        // Repeated calls keep the existing nodes and their selection. Both fields share the same
        // list until filter replaces filteredItems.
        if (this.items == null) {
            this.items = treeItems;
            this.filteredItems = treeItems;
            this.refreshAdapter();
        }
    }

    private void refreshAdapter() {
        if (this.adapter != null) {
            // Does nothing before onCreateView, which calls this itself once items are set.
            this.adapter.setItems(this.filteredItems);
        }
    }

    /**
     * Case-insensitive substring match on top-level labels only, using the default locale. A
     * search for ber keeps roots labelled Berlin and Oberhof but never matches a child label.
     * Matching nodes are the same objects as in items, so their selection carries over.
     */
    public void filter(String text) {
        if (text != null && text.length() > 0) {
            this.filteredItems = new ArrayList<>();
            String searchLower = text.toLowerCase();

            // Needs setItems to have run, since items is null before that.
            for (TreeItem treeItem : this.items) {
                if (treeItem.label != null && treeItem.label.toLowerCase().contains(searchLower)) {
                    this.filteredItems.add(treeItem);
                }
            }
        } else {
            // Null or empty text restores the full list.
            this.filteredItems = this.items;
        }
        this.refreshAdapter();
    }

    /**
     * Shared by the parent, single-select and multi-select row layouts, which use the same view
     * ids.
     */
    static class TreeItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView      icon;
        private TextView       label;
        private CompoundButton checkBox;
        private boolean        hideCheckBox;
        private View           dot;

        TreeItemViewHolder(View itemView) {
            super(itemView);

            this.bindViews(itemView, false);
        }

        TreeItemViewHolder(View itemView, boolean hideCheckBox) {
            super(itemView);

            this.bindViews(itemView, hideCheckBox);
        }

        private void bindViews(View view, boolean hideCheckBox) {
            this.icon = view.findViewById(R.id.image);
            this.label = view.findViewById(R.id.text);
            this.checkBox = view.findViewById(R.id.compound_button);
            this.hideCheckBox = hideCheckBox;
            this.dot = view.findViewById(R.id.dot);
            // Only the single-select constructor path can pass true here; the parent and
            // multi-select layouts keep the button as inflated.
            if (this.hideCheckBox) {
                this.checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flattens the node tree into rows: items holds the roots, and visibleItems holds the roots
     * plus the children of every expanded parent, in depth-first order. Expanding and collapsing
     * edit visibleItems in place with range notifications, so row positions must stay in step with
     * the tree.
     */
    static class TreeAdapter extends RecyclerView.Adapter<TreeItemViewHolder> {

        private List<TreeItem>       items;
        /**
         * Invariant: each expanded parent is followed directly by its children's rows and their
         * expanded subtrees, which collapseItem's position arithmetic depends on.
         */
        private List<TreeItem>       visibleItems;
        private boolean              singleSelect;
        private boolean              hideRadioButton;
        private boolean              showAllInElements;
        private boolean              disableCrossSubSelection;
        private OnChildSelectionListener listener;

        TreeAdapter(boolean singleSelect, boolean hideRadioButton, boolean showAllInElements, boolean disableCrossSubSelection, OnChildSelectionListener listener) {
            this.initialize(singleSelect, hideRadioButton, showAllInElements, disableCrossSubSelection, listener);
        }

        private void initialize(boolean singleSelect, boolean hideRadioButton, boolean showAllInElements, boolean disableCrossSubSelection, OnChildSelectionListener listener) {
            this.items = new ArrayList<>();
            this.visibleItems = new ArrayList<>();
            this.listener = listener;
            this.singleSelect = singleSelect;
            this.hideRadioButton = hideRadioButton;
            this.showAllInElements = showAllInElements;
            this.disableCrossSubSelection = disableCrossSubSelection;
        }

        public void setItems(List<TreeItem> treeItems) {
            this.items.clear();
            // Copies the roots into the adapter's own list, so changes to the caller's list do not
            // reach the adapter until setItems runs again.
            this.items.addAll(treeItems);

            this.visibleItems.clear();

            for (TreeItem subItem : this.items) {
                // Rebuilds the rows from each root, keeping parents whose selected flag is set
                // expanded.
                this.appendVisible(subItem);
            }

            this.notifyDataSetChanged();
        }

        private List<TreeItem> getCheckedItems() {
            return this.collectCheckedLeaves(this.items);
        }

        /**
         * Collects checked leaves depth-first in tree order. A parent's own flag is skipped
         * because for parents it means expanded, and its children are searched even while it is
         * collapsed.
         */
        private List<TreeItem> collectCheckedLeaves(final List<TreeItem> items) {
            List<TreeItem> out = new ArrayList<>();
            for (TreeItem treeItem : items) {
                if (!treeItem.hasChildren()) {
                    if (treeItem.isSelected()) {
                        out.add(treeItem);
                    }
                } else {
                    out.addAll(this.collectCheckedLeaves(treeItem.getChildren()));
                }
            }
            return out;
        }

        /**
         * Append only visible tree items
         */
        private void appendVisible(TreeItem treeItem) {
            // Pre-order: the row is added before its children.
            this.visibleItems.add(treeItem);

            if (treeItem.hasChildren() && treeItem.isSelected()) {
                for (TreeItem subItem : treeItem.getChildren()) {
                    this.appendVisible(subItem);
                }
            }
        }

        /**
         * Marks the parent expanded and inserts its direct children right after its row. Only one
         * level is inserted, which matches collapseItem clearing the flag of each nested parent it
         * removes.
         */
        private void expandItem(final TreeItem item, final int position) {
            item.setSelected(true);

            this.visibleItems.addAll(position + 1, item.getChildren());
            this.notifyItemRangeInserted(position + 1, item.getChildren().size());
        }

        /**
         * Collapses expanded children first, so that once their subtrees are gone exactly this
         * item's direct children follow its row. Example: a parent at row 3 with children A
         * (expanded, two rows under it) and B puts A at 4 and B at 7. Collapsing A removes rows 5
         * and 6 and moves B to 5, which is 3 + 1 + 1, and then rows 4 and 5 are removed.
         */
        private void collapseItem(final TreeItem item, final int position) {
            // Children are visited in order, so each earlier sibling's subtree is already removed
            // when position + 1 + i is computed for child i.
            for (int i = 0; i < item.getChildren().size(); i++) {
                final TreeItem child = item.getChildren().get(i);
                if (child.hasChildren() && child.isSelected()) {
                    this.collapseItem(child, position + 1 + i);
                }
            }

            item.setSelected(false);

            // subList().clear() removes the range from the backing list, followed by one matching
            // removal notification.
            this.visibleItems.subList(position + 1, position + 1 + item.getChildren().size()).clear();
            this.notifyItemRangeRemoved(position + 1, item.getChildren().size());
        }

        /**
         * Rebinds each row showing item, then its ancestors up to the root so their
         * selected-descendant dots update. The parent is only visited after a match, so a node
         * with no visible row triggers no rebinds, its ancestors included.
         */
        private void refreshItem(final TreeItem item) {
            if (item != null) {
                for (int i = 0; i < this.visibleItems.size(); i++) {
                    // Matches by identity, or by id only when the id is non-null, because equals
                    // treats all null-id items as equal and would match unrelated rows.
                    if (item == this.visibleItems.get(i) || (item.getId() != null && item.equals(this.visibleItems.get(i)))) {
                        this.notifyItemChanged(i);
                        this.refreshItem(item.getParent());
                        // With showAllInElements the scan continues past the first hit, so every
                        // row carrying the same id is rebound.
                        if (!showAllInElements) {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public TreeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 1 is the leaf type and 2 the parent type, as returned by getItemViewType.
            if (viewType == 1) {
                LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
                if (singleSelect) {
                    return new TreeItemViewHolder(mInflater.inflate(R.layout.tree_picker_list_item_child_single_select, parent, false), this.hideRadioButton);
                } else {
                    return new TreeItemViewHolder(mInflater.inflate(R.layout.tree_picker_list_item_child_multi_select, parent, false));
                }
            } else {
                LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
                return new TreeItemViewHolder(mInflater.inflate(R.layout.tree_picker_list_item_parent, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(TreeItemViewHolder holder, int position) {
            final TreeItem item = this.visibleItems.get(position);
            // Each level down darkens the grey by 12: depth 0 gives 255, depth 1 gives 243 and
            // depth 2 gives 231.
            int color = 255 - item.getDepth() * 12;
            int argb = Color.rgb(color, color, color);
            holder.itemView.setBackgroundColor(argb);

            holder.label.setText(item.getLabel());

            // Parent row: the dot shows when any leaf below is checked, and the icon is turned 180
            // degrees while expanded.
            if (this.getItemViewType(position) == 2) {
                if (item.hasSelectedDescendant()) {
                    holder.dot.setVisibility(View.VISIBLE);
                } else {
                    holder.dot.setVisibility(View.INVISIBLE);
                }

                holder.icon.setRotation(item.isSelected() ? 180.0f : 0.0f);

                // The listener is reset on each bind so it captures the item now shown in this
                // recycled holder.
                holder.itemView.setOnClickListener(v -> {
                    this.toggleExpanded(holder, item, v);
                });
            } else {
                // Leaf rows show an icon only when an image URL exists; a color of -1 leaves the
                // icon background unchanged.
                if (item.getImageUrl() != null) {
                    holder.icon.setVisibility(View.VISIBLE);
                    // Background tinted with the item's color
                    if (item.getColor() != -1) {
                        holder.icon.setBackgroundColor(item.getColor());
                    }
                    OAGlide.with(holder.icon.getContext()).load(OAImage.builder(item.getImageUrl()).build()).priority(Priority.LOW).into(holder.icon);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }

                holder.checkBox.setChecked(item.isSelected());
                // The dot is shown for the selected row and hidden otherwise, so a recycled row
                // does not keep a dot from an earlier bind.
                if (this.hideRadioButton) {
                    holder.dot.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
                }

                // Leaf clicks go to onRowClicked, which applies all selection rules.
                holder.itemView.setOnClickListener(v -> {
                    this.onRowClicked(item, v);
                });
            }
        }

        /**
         * Flips a parent between expanded and collapsed at the holder's current adapter position,
         * since expansions elsewhere may have shifted rows after binding.
         */
        private void toggleExpanded(
            final TreeItemViewHolder holder,
            final TreeItem item,
            final View view
        ) {

            // The target is read before the flag changes, so an expanded row rotates back to 0 and
            // a collapsed one to 180.
            holder.icon.animate()
                .rotation(item.isSelected() ? 0.0f : 180.0f)
                .start();

            if (item.isSelected()) {
                this.collapseItem(item, holder.getAdapterPosition());
            } else {
                this.expandItem(item, holder.getAdapterPosition());
            }
        }

        /**
         * Applies a leaf click. In multi-select the row toggles. In single-select a click on an
         * unchecked row checks it and unchecks the rest, while a click on the already checked row
         * changes nothing and only repeats the callback. Every node touched is collected and
         * rebound at the end, then the listener gets the clicked node, its new state and the full
         * checked list.
         */
        private void onRowClicked(
            final TreeItem item,
            final View view
        ) {

            // Entered for any click in multi-select, and in single-select only when the row is not
            // yet checked.
            if (!this.singleSelect || !item.isSelected()) {
                item.setSelected(!item.isSelected());
                List<TreeItem> refreshIndexList = new ArrayList<>();
                refreshIndexList.add(item);

                // Checking a leaf clears checked leaves under any other parent, so several choices
                // are allowed only among siblings. Example: with apple under fruit checked,
                // checking carrot under vegetables unchecks apple. getCheckedItems already
                // contains the clicked leaf, which is kept because its parent equals its own.
                if (disableCrossSubSelection && item.isSelected()) {
                    for (TreeItem otherTreeItem : this.getCheckedItems()) {
                        if (otherTreeItem.getParent() != item.getParent()) {
                            otherTreeItem.setSelected(false);
                            refreshIndexList.add(otherTreeItem);
                        }
                    }
                }

                // Unchecks every other checked leaf, including leaves under collapsed parents; the
                // clicked leaf is excluded by identity.
                if (this.singleSelect && item.isSelected()) {
                    for (TreeItem otherTreeItem : this.getCheckedItems()) {
                        if (otherTreeItem != item) {
                            otherTreeItem.setSelected(false);
                            refreshIndexList.add(otherTreeItem);
                        }
                    }
                }

                // A checked exclusive entry clears each sibling whose label differs from its own,
                // so siblings are told apart by label rather than by object.
                if (showAllInElements && item.isExclusive() && item.isSelected() && item.getParent() != null) {
                    for (TreeItem subTreeItem : item.getParent().getChildren()) {
                        if (!subTreeItem.getLabel().equals(item.getLabel()) && item.isSelected()) {
                            subTreeItem.setSelected(false);
                            refreshIndexList.add(subTreeItem);
                        }
                    }
                } else if (showAllInElements && !item.isExclusive() && item.isSelected() && item.getParent() != null) {
                    // A checked ordinary entry clears the exclusive siblings instead.
                    for (TreeItem subTreeItem : item.getParent().getChildren()) {
                        if (subTreeItem.isExclusive() && item.isSelected()) {
                            subTreeItem.setSelected(false);
                            refreshIndexList.add(subTreeItem);
                        }
                    }
                }

                // Rebinding waits until all flags are changed, so each row and its ancestors' dots
                // show the final state.
                for (TreeItem treeItem : refreshIndexList) {
                    this.refreshItem(treeItem);
                }

                final OnChildSelectionListener listener = this.listener;
                if (listener != null) {
                    // The checked list is recomputed after all deselections, so it matches what
                    // getSelectedItems would now return.
                    listener.onChildSelectionChanged(item, item.isSelected(), this.getCheckedItems());
                }
            } else {
                // Single-select click on the checked row: nothing changes, but the listener is
                // told again.
                if (this.singleSelect && item.isSelected()) {
                    final OnChildSelectionListener listener = this.listener;
                    if (listener != null) {
                        listener.onChildSelectionChanged(item, item.isSelected(), this.getCheckedItems());
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any row with children uses the expandable parent layout, whatever its depth.
            return this.visibleItems.get(position).hasChildren() ? 2 : 1;
        }

        @Override
        public int getItemCount() {
            return this.visibleItems.size();
        }
    }
}

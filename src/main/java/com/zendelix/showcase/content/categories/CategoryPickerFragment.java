/*
 * Hosts a tree picker as a child fragment, fills it with category trees and reports the chosen
 * categories to a listener. Options travel as arguments written by the nested builder and are read
 * back in onCreate, onCreateView and onActivityCreated. A tree either comes from the view model,
 * observed when a tree source argument is set, or from an earlier setTree call; both paths may
 * first add "everything in" entries, then turn the trees into picker items flagged as preselected
 * or exclusive. Each selection change in the picker is mapped back to category trees, sent without
 * their sub trees, while a loading view shows busy, idle and error states.
 */
package com.zendelix.showcase.content.categories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.livedata.CategoryTreeLiveData.TreeType;
import com.zendelix.showcase.viewmodel.CategoryTreeViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.TreePickerFragment.OnChildSelectionListener;
import com.zendelix.showcase.framework.TreePickerFragment.TreeItem;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState;
import com.zendelix.units.PlaceholderBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mask around TreePicker module and showing loading state.
 */
public class CategoryPickerFragment extends ModuleFragment implements Observer<CategoryTree>, OnChildSelectionListener {

    private boolean singleSelect;
    private boolean autoCloseOnSingleSelect;
    private boolean skippable;
    private boolean showAssumeButton;
    private boolean showAllInElements;
    private boolean hideSingleSelectionRadio;
    private boolean disableCrossSubSelection;
    private CategoryTree tree;
    private LoadingStateView loadingView;
    private CategoryTreeViewModel viewModel;

    /**
     * Ids to mark selected when the picker is filled; replaced from the preselected_items argument
     * when the view is created.
     */
    private Set<String> preselectedIds = new HashSet<>();
    /**
     * Ids of the added "everything in" entries, passed to the picker as exclusive items; reset on
     * each view creation and filled by withEverythingEntries.
     */
    private Set<String> everythingIds = new HashSet<>();

    @SuppressWarnings("NullAway.Init")
    private TreePickerFragment treePickerFragment;

    @Override
    public void onChanged(CategoryTree categoryTree) {
        onTreeLoaded(categoryTree);
    }

    /**
     * @return Builder for CategoryPickerFragment.
     */
    public static CategoryPickerBuilder builder() {
        return new CategoryPickerBuilder();
    }

    /**
     * Callback for getting the selected trees. They are passed without their subCategories.
     */
    public interface OnSelectionListener {
        void onTreesSelected(List<CategoryTree> categories);
    }

    @BaseFragment.FragmentDependency
    private OnSelectionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(CategoryTreeViewModel.class);
        // Each flag stays false when the arguments lack it or are absent.
        if (getArguments() != null) {
            singleSelect = getArguments().getBoolean("single_select", false);
            autoCloseOnSingleSelect = getArguments().getBoolean("auto_close_on_single_select", false);
            skippable = getArguments().getBoolean("is_skippable", false);
            showAssumeButton = getArguments().getBoolean("show_assume_button", false);
            showAllInElements = getArguments().getBoolean("show_all_in_elements", false);
            hideSingleSelectionRadio = getArguments().getBoolean("hide_single_selection_radio_button", false);
            disableCrossSubSelection = getArguments().getBoolean("disable_cross_sub_selection", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutHolder layout = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);

        CoordinatorLayout fragmentRoot = (CoordinatorLayout) layout.findView(R.id.container_module);
        Toolbar toolbar = (Toolbar) layout.findView(R.id.toolbar);
        bindToolbar(toolbar);
        // The skip menu is offered only for skippable pickers; skipping reports an empty list and
        // closes.
        if (skippable) {
            toolbar.inflateMenu(R.menu.skip_menu);
            toolbar.setOnMenuItemClickListener(this::onSkipClicked);
        }

        loadingView = (LoadingStateView) layout.findView(R.id.loading_state);

        // Preselected entries from the arguments
        String[] preselected = null;
        if (getArguments() != null) {
            preselected = getArguments().getStringArray("preselected_items");
        }
        if (preselected != null) {
            // Without the argument, the current set of preselected ids is kept.
            preselectedIds = new HashSet<>(Arrays.asList(preselected));
        }
        // Reset so ids collected for an earlier view do not linger; withEverythingEntries refills
        // it.
        everythingIds = new HashSet<>();

        // An existing child is looked up by tag first, so a picker restored by the fragment
        // manager is reused instead of added twice.
        treePickerFragment = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        // A new picker is created only when none exists and isFragmentSafe passes;
        // commitAllowingStateLoss lets the transaction run even after state was saved.
        if (treePickerFragment == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            treePickerFragment = TreePickerFragment.newInstance(singleSelect, showAssumeButton,
                    hideSingleSelectionRadio, showAllInElements, disableCrossSubSelection);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, treePickerFragment, "tree_picker_fragment")
                    .commitAllowingStateLoss();
        }

        // The confirm button is inflated straight into the coordinator root and only closes, since
        // selections are reported as they change.
        if (showAssumeButton) {
            inflater.inflate(R.layout.view_standard_action_button, fragmentRoot);
            fragmentRoot.findViewById(R.id.standard_action_button).setOnClickListener(this::onConfirmClicked);
        }

        View view = layout.getView();

        markInsetsApplied(view);

        return view;
    }

    private boolean onSkipClicked(MenuItem item) {
        if (item.getItemId() == R.id.item_skip) {
            // Skip counts as an empty selection.
            listener.onTreesSelected(new ArrayList<>());
            close();

            return true;
        }

        return false;
    }

    private void onConfirmClicked(View view) {
        // Trees should already be published via ChildSelectionListener but we still need to go back
        close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays busy until the observer or setTree replaces the state.
        loadingView.setState(LoadingState.BUSY);

        Bundle arguments = getArguments();
        // The tree_source argument picks the path: with it the view model loads and this fragment
        // observes, without it a tree set earlier is shown.
        TreeType treeSource = arguments != null ? (TreeType) arguments.getSerializable("tree_source") : null;
        if (treeSource != null) {
            boolean pruned = arguments.getBoolean("tree_pruned", false);

            // With this fragment as Observer, each emitted tree passes through onChanged to
            // onTreeLoaded; tree_pruned defaults to false here, while the builder's one-argument
            // setTreeSource writes true.
            viewModel.loadCategoryTree(treeSource, pruned).observe(getLifecycleOwner(), this);
        } else {
            // Without a tree source, show the tree that was set before
            if (tree != null) {
                // Posted rather than called directly, so setTree runs on a later pass of the
                // handler's queue.
                getHandler().post(this::showCurrentTree);
            }
        }
    }

    private void showCurrentTree() {
        setTree(tree);
    }

    /**
     * Sets the tree to show; preselected entries are marked as selected.
     *
     * @param tree CategoryTree
     */
    public void setTree(CategoryTree tree) {
        // setTree may run before the view exists; then the tree is only stored, and
        // onActivityCreated shows it later through showCurrentTree.
        this.tree = withEverythingEntries(tree);

        // Close if there are no sub trees
        if (this.tree != null && this.tree.getCategories().size() == 0) {
            close();
            return;
        }

        // loadingView is set only once onCreateView has run; before that the tree is kept but not
        // shown.
        if (loadingView != null) {
            loadingView.setState(LoadingState.IDLE);

            if (this.tree != null) {
                treePickerFragment.setItems(toTreeItems(this.tree.getCategories(), preselectedIds, everythingIds));
            }
        } else {
            DebugLog.logError(this.getClass().getName(), "Trying to set data before view was created!");
        }
    }

    /**
     * Only acts when show_all_in_elements is set. For each top-level category with two or more
     * children it builds a copy of that category without children or icon, titled from the
     * everything_in string filled with the category's title, puts it first among the children and
     * records its id as exclusive.
     */
    public CategoryTree withEverythingEntries(CategoryTree tree) {
        if (!showAllInElements) {
            return tree;
        }
        List<CategoryTree> list = new ArrayList<>();
        boolean alreadySet = false;
        for (CategoryTree subTree : tree.getCategories()) {
            List<CategoryTree> subCategories = subTree.getCategories();
            // Categories with zero or one child are kept unchanged; e.g. children A and B under X
            // become [everything in X, A, B], while a lone child A stays as it is.
            if (!subCategories.isEmpty() && subCategories.size() != 1) {
                CategoryTree everythingEntryTree = subTree.newBuilder()
                        .categories(null)
                        .title(PlaceholderBuilder.ofResource(requireContext(), R.string.everything_in)
                                .putValue(subTree.getTitle())
                                .getText())
                        .icon(null)
                        .build();

                // An entry already among the children, for example in a tree that passed through
                // here before, is not added again.
                if (subCategories.contains(everythingEntryTree)) {
                    alreadySet = true;
                } else {
                    // The entry is inserted into the list that getCategories returned, then a copy
                    // of the category holding that list goes into the result.
                    subCategories.add(0, everythingEntryTree);
                    list.add(subTree.newBuilder().categories(subCategories).build());
                }

                // Recorded in both branches, so a repeated pass still marks the entry exclusive.
                everythingIds.add(everythingEntryTree.getId());
            } else {
                list.add(subTree);
            }
        }
        // If any category already had its entry, the tree given is returned and the rebuilt list
        // is discarded.
        return alreadySet ? tree : tree.newBuilder().categories(list).build();
    }

    public void onTreeLoaded(CategoryTree categoryTree) {
        // A null tree from the observer counts as a failed load: the loading view shows an error
        // with a reload action.
        if (categoryTree != null) {
            loadingView.setState(LoadingState.IDLE);

            tree = withEverythingEntries(categoryTree);
            treePickerFragment.setItems(toTreeItems(tree.getCategories(), preselectedIds, everythingIds));
        } else {
            loadingView.setState(LoadingState.ERRONEOUS);
            loadingView.setMessage(this.requireContext().getString(R.string.action_try_reload));
            loadingView.setOnReloadClickListener(this::onReloadClicked);
        }
    }

    private void onReloadClicked(View view) {
        // The picker is emptied and the view model refreshed; the reloaded tree reaches
        // onTreeLoaded through the same observer.
        treePickerFragment.clearItems();

        loadingView.setState(LoadingState.BUSY);
        viewModel.refresh();
    }

    /**
     * Converts category trees into picker items depth first, keeping their order. A category
     * without children gets a null child list rather than an empty one, the icon id becomes the
     * icon URI, and a missing icon or colour gives colour -1. Items at every depth are marked
     * selected or exclusive when their id is in the matching set.
     */
    private static List<TreeItem> toTreeItems(List<CategoryTree> treeList,
                                              Set<String> preselectedIds, Set<String> exclusiveIds) {
        List<TreeItem> list = new ArrayList<>();
        for (CategoryTree tree : treeList) {
            String iconUri = tree.getIcon() != null ? tree.getIcon().getId() : null;
            @ColorInt int c = tree.getIcon() != null && tree.getIcon().getColor() != null ? ColorUtils.parseColorOrWhite(tree.getIcon().getColor()) : -1;

            List<TreeItem> subTreeList = tree.getCategories().isEmpty() ? null : toTreeItems(tree.getCategories(),
                    preselectedIds, exclusiveIds);

            TreeItem treeItem = new TreeItem(tree.getTitle(), tree.getId(), iconUri, c, subTreeList);
            treeItem.setSelected(preselectedIds.contains(tree.getId()));
            treeItem.setExclusive(exclusiveIds.contains(tree.getId()));

            list.add(treeItem);
        }
        return list;
    }

    @Override
    public void onChildSelectionChanged(TreeItem item, boolean selected, List<TreeItem> items) {
        // Changes arriving before a listener or tree exists are dropped.
        if (listener != null && tree != null) {
            // With single select and auto close the fragment closes first, and the selection is
            // still reported below.
            if (singleSelect && autoCloseOnSingleSelect) {
                close();
            }
            // The full current selection is rebuilt from the picker on each change, not just the
            // changed item.
            Set<String> selectedIds = new HashSet<>();
            for (TreeItem selectedItem : treePickerFragment.getSelectedItems()) {
                selectedIds.add(selectedItem.getId());
            }

            listener.onTreesSelected(collectSelectedTrees(tree.getCategories(), selectedIds));
        }
    }

    /**
     * Walks the trees depth first: a selected category is added as a copy without children and its
     * subtree is not searched further, an unselected one is searched below. Example: if parent P
     * and its child C are both selected, only P is returned.
     */
    private List<CategoryTree> collectSelectedTrees(List<CategoryTree> treeList, Set<String> selectedIds) {
        List<CategoryTree> list = new ArrayList<>();
        for (CategoryTree tree : treeList) {
            if (selectedIds.contains(tree.getId())) {
                // Selected trees are added without their sub trees
                list.add(tree.newBuilder().categories(null).build());
            } else if (!tree.getCategories().isEmpty()) {
                // Otherwise search the sub trees
                list.addAll(collectSelectedTrees(tree.getCategories(), selectedIds));
            }
        }
        return list;
    }

    /**
     * Builder for CategoryPickerFragment.
     */
    public static class CategoryPickerBuilder {
        /**
         * Null leaves out tree_source, so the fragment shows a tree given through setTree instead
         * of loading one.
         */
        @Nullable
        private TreeType treeSource;
        private boolean treePruned;
        private String moduleTitle;
        private boolean singleSelect;
        private boolean autoCloseOnSingleSelect;
        private boolean skippable;
        private boolean showAssumeButton;
        private boolean showAllInElements;
        private boolean hideSingleSelectionRadio;
        private boolean disableCrossSubSelection;

        private Set<String> preselected = null;

        public CategoryPickerBuilder() {
            treeSource = null;
            treePruned = false;
            moduleTitle = "";
            preselected = null;
            singleSelect = false;
            autoCloseOnSingleSelect = false;
            skippable = false;
            showAssumeButton = false;
            showAllInElements = false;
            hideSingleSelectionRadio = false;
            disableCrossSubSelection = false;
        }

        public CategoryPickerBuilder setTreeSource(TreeType source) {
            // The one-argument form asks for a pruned tree.
            return setTreeSource(source, true);
        }

        public CategoryPickerBuilder setTreeSource(TreeType source, boolean pruned) {
            this.treeSource = source;
            this.treePruned = pruned;
            return this;
        }

        public CategoryPickerBuilder setModuleTitle(String moduleTitle) {
            this.moduleTitle = moduleTitle;
            return this;
        }

        public CategoryPickerBuilder setPreselected(Set<String> ids) {
            this.preselected = ids;
            return this;
        }

        public CategoryPickerBuilder setSingleSelect(boolean singleSelect) {
            // This shortcut resets auto close and the hidden radio option to false.
            return setSingleSelectOptions(singleSelect, false, false);
        }

        public CategoryPickerBuilder setSingleSelectAutoClose(boolean singleSelect, boolean autoCloseOnSingleSelect) {
            return setSingleSelectOptions(singleSelect, autoCloseOnSingleSelect, false);
        }

        public CategoryPickerBuilder setSingleSelectOptions(boolean singleSelect, boolean autoCloseOnSingleSelect, boolean hideSingleSelectionRadio) {
            this.singleSelect = singleSelect;
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect;
            this.hideSingleSelectionRadio = hideSingleSelectionRadio;
            return this;
        }

        public CategoryPickerBuilder setSkippable(boolean skippable) {
            this.skippable = skippable;
            return this;
        }

        public CategoryPickerBuilder setShowAssumeButton(boolean showAssumeButton) {
            this.showAssumeButton = showAssumeButton;
            return this;
        }

        public CategoryPickerBuilder setShowAllInElements(boolean showAllInElements) {
            this.showAllInElements = showAllInElements;
            return this;
        }

        public CategoryPickerBuilder setDisableCrossSubSelection(boolean disableCrossSubSelection) {
            this.disableCrossSubSelection = disableCrossSubSelection;
            return this;
        }

        /**
         * Keys must match those read by the fragment; tree_source and preselected_items are left
         * out when unset, so the fragment falls back to its defaults for them.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            if (treeSource != null) {
                bundle.putSerializable("tree_source", treeSource);
            }
            bundle.putBoolean("tree_pruned", treePruned);
            bundle.putString("module_title", moduleTitle);
            if (preselected != null) {
                // The array follows the set's iteration order, and onCreateView turns it back into
                // a HashSet.
                String[] preselectedIdArray = new String[preselected.size()];
                preselectedIdArray = preselected.toArray(preselectedIdArray);
                bundle.putStringArray("preselected_items", preselectedIdArray);
            }
            bundle.putBoolean("single_select", singleSelect);
            bundle.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
            bundle.putBoolean("is_skippable", skippable);
            bundle.putBoolean("show_assume_button", showAssumeButton);
            bundle.putBoolean("show_all_in_elements", showAllInElements);
            bundle.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadio);
            bundle.putBoolean("disable_cross_sub_selection", disableCrossSubSelection);
            return bundle;
        }

        public CategoryPickerFragment build() {
            CategoryPickerFragment fragment = new CategoryPickerFragment();
            // Arguments are attached before the fragment is returned, so onCreate can read them.
            fragment.setArguments(toBundle());
            return fragment;
        }
    }
}

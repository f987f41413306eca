/*
 * Lets the user pick content types from a list loaded by a view model, and reports the picks as
 * OoiType values. The values set in newInstance are read back in onCreateView into preselected
 * ids, excluded names and two flags, and a child tree picker is attached under a fixed tag.
 * onActivityCreated shows a busy state and observes the view model. Each non-null list has the
 * excluded names dropped and is turned into tree items with preselection marks; a null list shows
 * an error state with a reload action. Selection changes from the tree picker are collected as
 * ids, mapped to OoiType and passed to the injected listener.
 */
package com.zendelix.showcase.content.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.showcase.viewmodel.ContentTypesViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Wraps a {@link TreePickerFragment} for the selection of Content Types ("Categories") loaded via
 * the {@link ContentTypesViewModel}.
 */
public class CategoryPickerFragment extends ModuleFragment implements TreePickerFragment.OnChildSelectionListener {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(CategoryPickerFragment picker, List<OoiType> selectedCategories);
    }

    /**
     * Null or empty sets are left out of the bundle, so onCreateView gets a null array for them
     * and falls back to an empty set.
     */
    public static CategoryPickerFragment newInstance(Set<String> preselectedIds, boolean autoCloseOnSingleSelect, boolean hideSingleSelectionRadio, Set<String> excludedTypes) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.choose_category);
        if (preselectedIds != null && !preselectedIds.isEmpty()) {
            arguments.putStringArray("preselected_items", preselectedIds.toArray(new String[0]));
        }
        if (excludedTypes != null && !excludedTypes.isEmpty()) {
            arguments.putStringArray("types_to_exclude", excludedTypes.toArray(new String[0]));
        }
        arguments.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
        arguments.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadio);
        CategoryPickerFragment fragment = new CategoryPickerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private TreePickerFragment treePicker;
    private LoadingStateView loadingView;

    private ContentTypesViewModel viewModel;

    /**
     * When this is null, onChildSelectionChanged does nothing at all, and that includes the auto
     * close.
     */
    @BaseFragment.FragmentDependency
    private OnSelectionChangedListener selectionListener;

    /**
     * Filled in onCreateView and never null after it; it holds raw type names that are compared
     * with ContentType.getName().mRawValue.
     */
    private Set<String> preselectedIds;

    private Set<String> excludedTypes;
    private boolean autoCloseOnSingleSelect = false;

    private boolean hideSingleSelectionRadio = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ContentTypesViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(
                R.layout.fragment_container_module,
                inflater,
                container);

        Toolbar toolbar = holder.findView(R.id.toolbar);
        bindToolbar(toolbar);

        loadingView = holder.findView(R.id.loading_state);

        // For example, a stored array ["a","b"] becomes the set {a, b}, and a missing key or
        // missing arguments give an empty set.
        String[] items = (getArguments() != null)
                ? getArguments().getStringArray("preselected_items")
                : null;
        preselectedIds = (items != null) ? new HashSet<>(Arrays.asList(items)) : new HashSet<>();

        items = (getArguments() != null)
                ? getArguments().getStringArray("types_to_exclude")
                : null;
        excludedTypes = (items != null) ? new HashSet<>(Arrays.asList(items)) : new HashSet<>();

        autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select");
        hideSingleSelectionRadio = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button");

        // The existing child is looked up by tag first, so a recreated fragment reuses the
        // restored tree picker and does not stack a second one in the container.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");

        // If the fragment is not in a safe state, treePicker can stay null here; onCategoriesLoaded
        // then tries to create it again before setting the items.
        if (treePicker == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            treePicker = TreePickerFragment.newInstance(true, false, hideSingleSelectionRadio);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commitAllowingStateLoss();
        }

        View view = holder.getView();
        markInsetsApplied(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingView.setState(LoadingStateView.LoadingState.BUSY);

        // The observer calls loadingView, so it must run after onCreateView has assigned it; each
        // value the view model emits goes through onCreategoriesLoaded.
        viewModel.getContentTypes().observe(getLifecycleOwner(), this::onCategoriesLoaded);
    }

    private void onCategoriesLoaded(List<ContentType> contentTypes) {
        if (contentTypes != null) {
            loadingView.setState(LoadingStateView.LoadingState.IDLE);

            // This removes entries from the list the view model delivered, not from a copy. For
            // example, excluded {x} and a list [x, y] leave [y].
            if (excludedTypes != null && !excludedTypes.isEmpty()) {
                Iterator<ContentType> itr = contentTypes.iterator();
                while (itr.hasNext()) {
                    ContentType type = itr.next();
                    if (excludedTypes.contains(type.getName().mRawValue)) {
                        itr.remove();
                    }
                }
            }

            // This is a second try at attaching the child, for the case where onCreateView skipped
            // it because the fragment was not in a safe state.
            if (treePicker == null && FragmentExtensionsKt.isFragmentSafe(this)) {
                treePicker = TreePickerFragment.newInstance(true, false, hideSingleSelectionRadio);

                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
                        .commitAllowingStateLoss();
            }
            if (treePicker != null) {
                treePicker.setItems(buildTreeItems(contentTypes, preselectedIds));
            }
        } else {
            loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS);
            // After a retry the same observer gets the reloaded value, so success or a repeated
            // error is handled by this method again.
            loadingView.setOnReloadClickListener(this::retryLoad);
        }
    }

    private void retryLoad(View view) {
        loadingView.setState(LoadingStateView.LoadingState.BUSY);
        viewModel.reload();
    }

    private List<TreePickerFragment.TreeItem> buildTreeItems(List<ContentType> types, Set<String> preselected) {
        List<TreePickerFragment.TreeItem> items = new ArrayList<>();

        for (ContentType type : types) {
            // The item id is the raw type name. That is the same string checked against the
            // preselected set here, and the one toOoiTypes later maps.
            TreePickerFragment.TreeItem item = new TreePickerFragment.TreeItem(type.getTitle(), type.getName().mRawValue, null, -1, null);

            boolean isSelected = preselected.contains(type.getName().mRawValue);
            item.setSelected(isSelected);
            items.add(item);
        }

        return items;
    }

    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem changedItem, boolean isSelected, List<TreePickerFragment.TreeItem> selectedChildren) {
        if (selectionListener != null) {
            // close runs before the listener is told, and treePicker is still read after the
            // close.
            if (autoCloseOnSingleSelect) {
                close();
            }

            Set<String> selectedIds = new HashSet<>();
            // The full current selection is read from treePicker rather than from
            // selectedChildren. Collecting it into a set drops duplicate ids and keeps no order.
            for (TreePickerFragment.TreeItem item : treePicker.getSelectedItems()) {
                selectedIds.add(item.getId());
            }
            selectionListener.onSelectionChanged(this, toOoiTypes(selectedIds));
        }
    }

    @NonNull
    private List<OoiType> toOoiTypes(Set<String> ids) {
        List<OoiType> types = new ArrayList<>();

        for (String id : ids) {
            OoiType type = OoiType.from(id);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

}

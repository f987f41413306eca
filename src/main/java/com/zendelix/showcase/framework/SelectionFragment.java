/*
 * Shows tree items to pick from inside a module screen, with an optional search toolbar, and
 * reports each selection change to a SelectionListener. newInstance stores the items and flags in
 * the arguments. onCreateView reads the flags, picks the layout, and finds or adds the
 * TreePickerFragment child; onActivityCreated then hands that child the items. Typed or submitted
 * queries go to the child's filter, and the toolbar's navigation request closes the screen.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SelectionFragment extends ModuleFragment implements TreePickerFragment.OnChildSelectionListener, SearchToolbar.SearchListener {

    // Marked as a fragment dependency and checked for null before use; with no listener, selection
    // changes go unreported and auto-close does not happen.
    @FragmentDependency
    private SelectionListener listener;

    private SearchToolbar searchToolbar;
    private TreePickerFragment treePicker;
    private List<TreePickerFragment.TreeItem> items;
    private LoadingStateView loadingView;

    private boolean autoClose = false;
    private boolean hideRadioButton = false;
    private boolean searchEnabled = false;
    private boolean singleSelect = false;

    public static SelectionFragment newInstance(List<TreePickerFragment.TreeItem> items, boolean singleSelect, boolean searchEnabled) {
        return newInstance(items, singleSelect, searchEnabled, false, false, null);
    }

    public static SelectionFragment newInstance(List<TreePickerFragment.TreeItem> items, boolean singleSelect, boolean searchEnabled, boolean autoClose, boolean hideRadioButton, String title) {
        Bundle arguments = new Bundle();
        // A null or empty title falls back to the string resource id for the selection title.
        if (title != null && !title.isEmpty()) {
            arguments.putString("module_title", title);
        } else {
            arguments.putInt("module_title_id", R.string.selection);
        }
        // A null or empty list leaves out the items key, and onCreateView then uses an empty list.
        if (items != null && !items.isEmpty()) {
            arguments.putParcelableArray("items", items.toArray(new TreePickerFragment.TreeItem[0]));
        }
        arguments.putBoolean("search_enabled", searchEnabled);
        arguments.putBoolean("single_select", singleSelect);
        arguments.putBoolean("auto_close_on_single_select", autoClose);
        arguments.putBoolean("hide_single_selection_radio_button", hideRadioButton);

        SelectionFragment f = new SelectionFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments, each flag reads as false.
        autoClose = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);
        hideRadioButton = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);
        singleSelect = getArguments() != null && getArguments().getBoolean("single_select", false);
        searchEnabled = getArguments() != null && getArguments().getBoolean("search_enabled", false);
        LayoutHolder holder;
        // Search mode uses a layout with a search toolbar in arrow-only mode whose events come
        // back to this fragment; otherwise the plain module layout is used.
        if (searchEnabled) {
            holder = LayoutHolder.inflate(R.layout.fragment_container_search_module, inflater, container);

            searchToolbar = holder.findView(R.id.search_view);
            searchToolbar.setListener(this);
            searchToolbar.setArrowOnly(true);

            searchToolbar.setHint(getResources().getString(R.string.search));
        } else {
            holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
        }
        bindToolbar(holder.findView(R.id.toolbar));

        loadingView = holder.findView(R.id.loading_state);

        Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("items") : null;
        // The stored array is a Parcelable[], so it is copied into a TreeItem[] before wrapping;
        // Arrays.asList gives a fixed-size list.
        items = parcelables != null ? Arrays.asList(Arrays.copyOf(parcelables, parcelables.length, TreePickerFragment.TreeItem[].class)) : new ArrayList<>();
        // A child already added under this tag, as after recreation, is reused instead of adding a
        // second one.
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        // The child is created and committed only when isFragmentSafe allows, and the commit
        // tolerates state loss.
        if (treePicker == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            treePicker = TreePickerFragment.newInstance(singleSelect, false, hideRadioButton);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, treePicker, "tree_picker_fragment").commitAllowingStateLoss();
        }

        View containerView = holder.getView();

        markInsetsApplied(containerView);

        return containerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having found or created treePicker.
        treePicker.setItems(items);
    }

    @Override
    public void onQuerySubmitted(String query) {
        if (treePicker != null) {
            treePicker.filter(query);
        }
    }

    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem item, boolean checked, List<TreePickerFragment.TreeItem> selectedChildren) {
        if (listener != null) {
            // With single selection and auto-close both on, the screen closes before the listener
            // hears of the change.
            if (this.singleSelect && this.autoClose) {
                close();
            }

            listener.onChildSelected(this, item, checked, selectedChildren);
        }
    }

    @Override
    public void onSearchOpened() {
        // nothing by default
    }

    @Override
    public void onNavigationRequested() {
        close();
    }

    @Override
    public void onSearchClosed() {

    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        // nothing by default
        return false;
    }

    // Typed text filters as it changes, the same way a submitted query does.
    @Override
    public void onQueryChanged(String query) {
        if (treePicker != null) {
            treePicker.filter(query);
        }
    }

    @Override
    public void onCollapsedChanged(boolean collapsed) {

    }

    @Override
    public void onVoiceInput() {

    }

    // Receives the reporting fragment, the item that changed, whether it is now checked, and the
    // current selectedChildren list.
    public interface SelectionListener {

        void onChildSelected(SelectionFragment selectionFragment, TreePickerFragment.TreeItem item, boolean checked, List<TreePickerFragment.TreeItem> selectedChildren);

    }

}

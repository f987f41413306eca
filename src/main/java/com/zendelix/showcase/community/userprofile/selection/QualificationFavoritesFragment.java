/*
 * Lets the user pick outdoor qualifications from a three-level tree of country, group and
 * qualification. newInstance stores any preselected ids in the arguments, onCreateView turns them
 * into selectedIds and attaches a single TreePickerFragment child, and onActivityCreated starts
 * the loader. The loader result arrives in onResult, which builds the tree and hands it to the
 * picker, or shows an error state with a reload action. Each selection change in the picker is
 * mapped back to OutdoorQualification objects by walking the loaded countries, and the whole
 * current selection is passed to the listener.
 */
package com.zendelix.showcase.community.userprofile.selection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationGroup;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.loader.LoaderUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QualificationFavoritesFragment extends ModuleFragment
        implements ResultListener<List<OutdoorQualificationCountry>>, TreePickerFragment.OnChildSelectionListener
{
    private LoadingStateView loadingState;
    private TreePickerFragment treePicker;

    /**
     * Ids preselected through the arguments. They are read only when the tree is built and are not
     * updated on later changes, so the picker holds the live selection.
     */
    private Set<String> selectedIds;
    /**
     * The last successfully loaded tree, kept so collectQualifications can map selected ids back
     * to titles. It stays null until the first successful load.
     */
    private List<OutdoorQualificationCountry> countries;

    /**
     * May be unset. Every use checks it for null, and selection changes are dropped while it is
     * null.
     */
    @BaseFragment.FragmentDependency
    private QualificationSelectionListener listener;

    public interface QualificationSelectionListener
    {
        void onQualificationsSelected(List<OutdoorQualification> qualifications);
    }

    /**
     * A null or empty set leaves the preselected_items key absent, which onCreateView reads as an
     * empty selection.
     */
    public static QualificationFavoritesFragment newInstance(Set<String> qualificationIds)
    {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.qualifications);
        if (qualificationIds != null && !qualificationIds.isEmpty()) {
            args.putStringArray("preselected_items", qualificationIds.toArray(new String[qualificationIds.size()]));
        }

        QualificationFavoritesFragment result = new QualificationFavoritesFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);

        final Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
        bindToolbar(toolbar);

        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);

        final String[] preselected = (getArguments() != null) ?
                getArguments().getStringArray("preselected_items") :
                null;
        this.selectedIds = preselected != null ?
                new HashSet<>(Arrays.asList(preselected)) :
                new HashSet<>();

        // Initialize the single TreePickerFragment instance once
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        // Looking the child up by tag first keeps a recreated view from adding a second picker.
        // The add is skipped when isFragmentSafe reports false, and treePicker then stays null.
        if (treePicker == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            treePicker = TreePickerFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commitAllowingStateLoss();
        }

        final View result = layoutHolder.getView();
        markInsetsApplied(result);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The load starts as soon as the activity exists.
        loadQualifications();
    }

    private void loadQualifications()
    {
        // Start the qualification loader
        loadingState.setState(LoadingStateView.LoadingState.BUSY);
        // The fragment is passed both as the owner and as the ResultListener, so the result comes
        // back through onResult.
        LoaderUtils.loadOutdoorQualifications(this, getArguments(), this);
    }

    @Override
    public void onResult(List<OutdoorQualificationCountry> result)
    {
        onQualificationsLoaded(result);
    }

    public void onQualificationsLoaded(List<OutdoorQualificationCountry> countries)
    {
        // A null list marks a failed load. The error state and reload action are set only while
        // the fragment still has a context.
        if (countries != null) {
            loadingState.setState(LoadingStateView.LoadingState.IDLE);
            this.countries = countries;

            // Leaves whose id is in selectedIds start out selected. Example: with preselection
            // {q1}, only the leaf with id q1 is marked.
            List<TreePickerFragment.TreeItem> treeItems = buildTree(countries, selectedIds);

            // Here the data is ready for the tree picker!
            treePicker.setItems(treeItems);
        }
        else {
            if (getContext() != null) {
                loadingState.setState(LoadingStateView.LoadingState.ERRONEOUS);
                loadingState.setMessage(getContext().getString(R.string.action_try_reload));
                loadingState.setOnReloadClickListener(this::onRetryClick);
            }
        }
    }

    private void onRetryClick(View view)
    {
        // Empties the picker before reloading. The extra true argument is the only difference from
        // the first load call.
        treePicker.clearItems();
        LoaderUtils.loadOutdoorQualifications(this, getArguments(), true, this);
    }

    // ---- Tree Building Helper ----
    private static List<TreePickerFragment.TreeItem> buildTree(
            List<OutdoorQualificationCountry> countries,
            Set<String> selectedIds)
    {
        // Countries become top-level nodes, their groups become second-level nodes, and each
        // PlatformDataObject in a group becomes a leaf. Only leaves carry the real id and a
        // selected flag.
        List<TreePickerFragment.TreeItem> tree = new ArrayList<>();
        for (OutdoorQualificationCountry country : countries) {
            List<TreePickerFragment.TreeItem> groups = new ArrayList<>();
            for (OutdoorQualificationGroup group : country.getSubTypes()) {
                List<TreePickerFragment.TreeItem> items = new ArrayList<>();
                for (PlatformDataObject platformDataObject : group.getSubTypes()) {
                    TreePickerFragment.TreeItem leaf = new TreePickerFragment.TreeItem(
                            platformDataObject.getTitle(),
                            platformDataObject.getId(),
                            null,
                            -1,
                            null);
                    leaf.setSelected(selectedIds.contains(platformDataObject.getId()));

                    items.add(leaf);
                }

                // Group and country nodes use their title as their id. Only leaf ids are matched
                // against qualification ids.
                final TreePickerFragment.TreeItem nestedTreeItem = new TreePickerFragment.TreeItem(
                        group.getTitle(),
                        group.getTitle(),
                        null,
                        -1,
                        items);
                groups.add(nestedTreeItem);
            }

            final TreePickerFragment.TreeItem treeItem = new TreePickerFragment.TreeItem(
                    country.getTitle(),
                    country.getTitle(),
                    null,
                    -1,
                    groups);
            tree.add(treeItem);
        }

        return tree;
    }

    // ---- OnChildSelectionListener ----

    @Override
    public void onChildSelectionChanged(TreePickerFragment.TreeItem child, boolean isSelected, List<TreePickerFragment.TreeItem> siblings)
    {
        // The id set is rebuilt on every change from all items the picker reports as selected, not
        // from the child and isSelected arguments, so the listener always receives the full
        // current selection.
        if (listener != null) {
            final Set<String> selectedIds = new HashSet<>();
            for (TreePickerFragment.TreeItem treeItem : treePicker.getSelectedItems()) {
                selectedIds.add(treeItem.getId());
            }

            // Collect the selected qualifications
            final List<OutdoorQualification> selectedQualifications = collectQualifications(selectedIds);
            listener.onQualificationsSelected(selectedQualifications);
        }
    }

    /**
     * The result follows the order of the loaded tree, not the order of selection. Ids not found
     * in countries are dropped, and an id found under more than one group is added once per
     * occurrence. This method reads countries, so it depends on a successful load.
     */
    private List<OutdoorQualification> collectQualifications(Set<String> selectedIds)
    {
        final List<OutdoorQualification> selectedQualifications = new ArrayList<>();

        for (OutdoorQualificationCountry country : countries) {
            for (OutdoorQualificationGroup group : country.getSubTypes()) {
                for (PlatformDataObject platformDataObject : group.getSubTypes()) {
                    if (selectedIds.contains(platformDataObject.getId())) {
                        selectedQualifications.add(OutdoorQualification.builder()
                                .title(platformDataObject.getTitle())
                                .id(platformDataObject.getId())
                                .build());
                    }
                }
            }
        }

        return selectedQualifications;
    }
}

/*
 * Builds a filter screen for a data source of type FILTER or REPOSITORY_QUERY and edits that
 * source's query in place through a FilterViewModel until Apply passes the rebuilt data source to
 * the host listener. After the view exists, rebuildFilterItems loads search settings when no
 * object type is chosen, or filter settings for the type, and buildFilterItems turns them into
 * rows: consecutive settings with the same UI group name form a run, and a large run made only of
 * SELECT settings collapses into one button that opens a SelectionFragment. Each checkbox, radio,
 * slider, range bar or date picker writes straight into the view model's query builder. Category
 * and object type pickers report back through listener callbacks, which reset filters and rebuild
 * the rows. Rows are found again through view tags, generated ids and the groupedWrappers map, and
 * date pickers identify their row by a tag suffix.
 */
package com.zendelix.showcase.modules;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.framework.views.rangebar.RangeBar;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.Filter;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.FilterUIGroup;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.livedata.CategoryTreeLiveData;
import com.zendelix.showcase.viewmodel.FilterViewModel;
import com.zendelix.showcase.content.categories.CategoryPickerFragment;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.SelectionFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.dialog.DatePickerFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.extensions.LiveDataExtensionsKt;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.search.filter.views.FilterModuleItem;
import com.zendelix.showcase.search.filter.views.FilterModuleMultiSelectWrapper;
import com.zendelix.showcase.search.filter.views.FilterModuleSingleSelectWrapper;
import com.zendelix.units2.UnitSystem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

/**
 * Hosts the filter screen and receives the callbacks of two category pickers from different
 * packages, of the date picker and of the selection sub-screen; every one of them ends up changing
 * the view model's source or its query builder.
 */
@SuppressWarnings("ConstantConditions")
public class FilterModuleFragment
        extends ModuleFragment
        implements androidx.lifecycle.LifecycleObserver,
        CategoryPickerFragment.OnSelectionListener,
        com.zendelix.showcase.content.category.CategoryPickerFragment.OnSelectionChangedListener,
        DatePickerFragment.OnDateChangedListener,
        SelectionFragment.SelectionListener
{
    /**
     * Implemented by the host to receive the data source built from the current query when the
     * apply button is pressed.
     */
    public interface OnFilterSelectedListener
    {
        /**
         * Receives this fragment and the result of toDataSource on the view model's source.
         */
        void onFilterSelected(FilterModuleFragment fragment, OoiDataSource source);
    }

    /**
     * Argument key for the data source given to newInstance; onApplyClicked also reads it, only to
     * check that arguments are present.
     */
    public static final String KEY_OOI_DATA_SOURCE = "ooi_data_source";

    /**
     * Argument key for the sendCategory flag of newInstance; when it is true, or arguments are
     * missing, the reset menu item also clears the object type.
     */
    private static final String KEY_RESET_FILTER_TYPE = "reset_filter_type";

    /**
     * Locale medium format for the text on date buttons; dates are parsed back from that text with
     * this same format, so display and parsing must use one format.
     */
    private final DateFormat dateFormat = SimpleDateFormat
            .getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

    /**
     * Format of dates stored in filter values and in the query as year-month-day strings; every
     * date goes through this and dateFormat in both directions.
     */
    private final SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Starts idle and is hidden when buildFilterItems receives a non-null settings list.
     */
    private LoadingStateView loadingStateView;
    /**
     * Container for all filter rows, labels, spacers and dividers; rows are appended in order and
     * the container is cleared at the start of each rebuild.
     */
    private LinearLayout filterItemsWrapper;
    /**
     * Shows the chosen object type or its categories in its text and sub-text; hidden for
     * challenge and image sources.
     */
    private SelectionButton ooiSelectionButton;

    /**
     * Set by onTreesSelected when the picked category set differs from the previous one;
     * reloadIfCategoriesChanged consumes it so rows are rebuilt once after the picker closes.
     */
    private boolean categoriesChanged = false;

    /**
     * Maps a non-empty group title to the rows of that run; updateDateFilter reads it to clear
     * sibling parameters in single-select groups. A later run with the same title replaces the
     * entry.
     */
    private final Map<String, List<FilterModuleItem>> groupedWrappers = new HashMap<>();

    /**
     * Button whose sub-text onChildSelected refreshes; showSubModule sets it each time a selection
     * sub-screen is opened.
     */
    private SelectionButton pendingSubModuleButton;

    /**
     * Shared flag written during binding and by click handlers; buildFilterItems resets it per
     * run, and date range binding reads it to decide whether the query's dates are applied.
     */
    private boolean hasActiveFilters = false;

    /**
     * Supplied from the host scope; while it is null, pressing apply does nothing.
     */
    @BaseFragment.HostScope
    private OnFilterSelectedListener onFilterSelectedListener;

    /**
     * Created in onCreate; holds the source and its query, and loads settings, category trees and
     * content types.
     */
    private FilterViewModel viewModel = null;

    /**
     * Public no-argument constructor needed so the system can re-create the fragment; newInstance
     * supplies the arguments.
     */
    public FilterModuleFragment()
    {
    }

    /**
     * Delegates with sendCategory true, so the reset menu item clears the object type as well.
     */
    public static FilterModuleFragment newInstance(OoiDataSource query)
    {
        return newInstance(query, true);
    }

    /**
     * Throws IllegalArgumentException for a null query or for any type other than FILTER and
     * REPOSITORY_QUERY, before any arguments are built.
     */
    public static FilterModuleFragment newInstance(OoiDataSource query, boolean sendCategory)
    {
        if (query == null
                || (query.getType() != OoiDataSource.DataSourceType.FILTER
                && query.getType() != OoiDataSource.DataSourceType.REPOSITORY_QUERY))
        {
            throw new IllegalArgumentException("FilterModuleFragment does not support " + query);
        }

        // Title, source and reset flag go into the arguments so they are available again after the
        // fragment is re-created.
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.filter);
        arguments.putParcelable(KEY_OOI_DATA_SOURCE, query);
        arguments.putBoolean(KEY_RESET_FILTER_TYPE, sendCategory);

        FilterModuleFragment fragment = new FilterModuleFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model instance and its edited source are
        // returned after a configuration change.
        viewModel = new ViewModelProvider(this).get(FilterViewModel.class);

        // The source is taken from the arguments only on first creation; after re-creation the
        // view model already holds the edited source, which re-applying the arguments would
        // overwrite.
        if (savedInstanceState == null && getArguments() != null)
        {
            viewModel.setSource(getArguments().getParcelable(KEY_OOI_DATA_SOURCE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout, wires toolbar, apply button and object type button, and shows or
        // hides the type picker depending on the source's type.
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_filter_module, inflater, container);

        Toolbar toolbar = (Toolbar) holder.findView(R.id.toolbar);
        bindToolbar(toolbar);

        // Adds the menu whose reset item onMenuItemSelected handles.
        toolbar.inflateMenu(R.menu.filter_module_menu);

        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        loadingStateView = (LoadingStateView) holder.findView(R.id.loading_state);
        // Idle until rows are built; buildFilterItems hides it once settings arrive.
        loadingStateView.setState(LoadingStateView.LoadingState.IDLE);

        StandardButton actionButton = (StandardButton) holder.findView(R.id.standard_action_button);
        actionButton.setText(R.string.apply_filter);
        actionButton.setOnClickListener(this::onApplyClicked);

        View rootView = holder.getView();
        markInsetsApplied(rootView);
        filterItemsWrapper = (LinearLayout) holder.findView(R.id.filter_module_filter_items_wrapper);

        ooiSelectionButton = (SelectionButton) holder.findView(R.id.filter_module_ooi_selection);

        // Challenge and image sources get no object type picker, so the button, its label and its
        // divider are hidden; every other type, including null, shows them.
        if (viewModel.getSource().getOoiType() == OoiType.CHALLENGE
                || viewModel.getSource().getOoiType() == OoiType.IMAGE)
        {
            ooiSelectionButton.setVisibility(View.GONE);
            holder.findView(R.id.text_label).setVisibility(View.GONE);
            holder.findView(R.id.divider_ooi_selection).setVisibility(View.GONE);
        }
        else
        {
            ooiSelectionButton.setVisibility(View.VISIBLE);
            holder.findView(R.id.text_label).setVisibility(View.VISIBLE);
            holder.findView(R.id.divider_ooi_selection).setVisibility(View.VISIBLE);
        }

        // The click listener is attached even when the button is hidden.
        ooiSelectionButton.setOnClickListener(this::onCategoryClicked);

        return rootView;
    }

    /**
     * Handles only the reset item and returns true for it; any other item returns false and is
     * left unhandled here.
     */
    private boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if (id == R.id.filter_module_menu_reset)
        {
            // The object type is cleared when the fragment was created with sendCategory true or
            // has no arguments; otherwise the type stays and only the filters are reset below.
            if (getArguments() == null
                    || getArguments().getBoolean(KEY_RESET_FILTER_TYPE))
            {
                viewModel.getSource().setOoiType(null);
            }

            // Always resets the source's filters and rebuilds the rows, whether or not the type
            // was cleared.
            updateCategoryLabel();

            return true;
        }

        return false;
    }

    /**
     * Sends the view model's current source, with all edits, rather than the argument copy, which
     * is only checked for presence.
     */
    private void onApplyClicked(View view)
    {
        OoiDataSource source = getArguments() != null ?
                (OoiDataSource) getArguments().getParcelable(KEY_OOI_DATA_SOURCE) : null;

        if (onFilterSelectedListener != null && source != null)
        {
            onFilterSelectedListener.onFilterSelected(this, viewModel.getSource().toDataSource());
        }
    }

    /**
     * A selectable source opens the object type picker from the category package, passing the
     * current type and a set holding the region raw value; a source with a fixed type opens the
     * category picker for that type instead.
     */
    private void onCategoryClicked(View view)
    {
        if (viewModel.getSource().isOoiTypeSelectable())
        {
            OoiType ooiType = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

            // A null type passes a null set instead of a set with one raw value.
            Set<String> activities = ooiType != null
                    ? (Set<String>) CollectionUtils.wrapInSet(ooiType.mRawValue)
                    : null;

            com.zendelix.showcase.content.category.CategoryPickerFragment fragment = com.zendelix.showcase.content.category.CategoryPickerFragment.newInstance(
                    activities,
                    true,
                    true,
                    new HashSet<>(
                            CollectionUtils.wrap(OoiType.REGION.mRawValue)));

            // When the fragment is not in a safe state, no transaction is committed and the click
            // has no effect.
            if (FragmentExtensionsKt.isFragmentSafe(this))
            {
                getChildFragmentManager().beginTransaction()                              // Start transaction
                        .replace(R.id.fragment_container_sub_module, fragment)   // Open the fragment
                        .addToBackStack(null)                                    // Add to back stack
                        .commit();                                               // Commit
            }
        }
        else
        {
            showCategoryPicker();
        }
    }

    /**
     * Runs after onCreateView, so ooiSelectionButton exists. Restores the button text and sub-text
     * from the current type and categories, builds the rows, then starts listening for child back
     * stack changes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ooiSelectionButton.setText(getResources().getString(R.string.choose_category));

        OoiType ooiType = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

        if (ooiType != null)
        {
            // With a type chosen, the button offers to change it, and its sub-text shows either
            // the saved category names or the content type title.
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            FilterQueryX query = viewModel.getSource().getQuery();
            loadCategoryTree(ooiType, CollectionUtils.safe(query.getCategories()));
        }

        rebuildFilterItems();

        // Every change to the child back stack runs the check, so closing a category picker
        // rebuilds rows only when the category set actually changed.
        getChildFragmentManager().addOnBackStackChangedListener(this::reloadIfCategoriesChanged);
    }

    private void reloadIfCategoriesChanged()
    {
        // The flag is cleared before rebuilding, so each change causes exactly one rebuild.
        if (categoriesChanged)
        {
            //reset the flag
            categoriesChanged = false;
            rebuildFilterItems();
        }
    }

    /**
     * Clears the rows, then loads settings asynchronously and builds rows when they arrive. With
     * no object type, the filter settings of the search setting of type ALL are used; with a type,
     * the filter settings in the user's unit system, and for a tour with exactly one category and
     * the dms flag off, a second category-specific load appends more rows.
     */
    private void rebuildFilterItems()
    {
        filterItemsWrapper.removeAllViews();
        final FilterType filterType = viewModel.getSource().getOoiType() != null ?
                FilterType.from(viewModel.getSource().getOoiType()) : null;

        // The container is already empty at this point, so a detached fragment is left with no
        // rows.
        if (this.getContext() == null)
        { return; }

        if (filterType == null)
        {
            LiveData<List<SearchSetting>> searchSettingsLiveData = viewModel.loadSearchSettings();
            searchSettingsLiveData.observe(
                    getLifecycleOwner(),
                    new Observer<List<SearchSetting>>()
                    {
                        @Override
                        public void onChanged(@Nullable List<SearchSetting> searchSettings)
                        {
                            onSearchSettings(searchSettings);
                        }

                        public void onSearchSettings(List<SearchSetting> searchSettings)
                        {
                            // A null list, or a list without an ALL entry, leaves the container
                            // empty and the loading view as it was.
                            if (searchSettings != null)
                            {
                                for (SearchSetting searchSetting : searchSettings)
                                {
                                    // Only the first setting of type ALL is used; the loop stops
                                    // at it.
                                    if (searchSetting.getType() == SearchSetting.Type.ALL)
                                    {
                                        buildFilterItems(searchSetting.getFilterSettings());
                                        break;
                                    }
                                }
                            }

                            // Removed after the first value, null included, so each call builds
                            // rows at most once from this load.
                            searchSettingsLiveData.removeObserver(this);
                        }
                    });
        }
        else
        {
            // Imperial unit system selects imperial quantities; every other unit system selects
            // metric.
            final FilterQuery.QuantityFormat quantityFormat =
                    FormatterFactory.fromContext(getContext()).resolveUnitSystem()
                            == UnitSystem.IMPERIAL
                    ? FilterQuery.QuantityFormat.IMPERIAL
                    : FilterQuery.QuantityFormat.METRIC;

            LiveData<List<FilterSetting>> settingsLiveData =
                    viewModel.loadFilterSettings(filterType, quantityFormat);

            settingsLiveData.observe(
                    getLifecycleOwner(),
                    new Observer<List<FilterSetting>>()
                    {
                        @Override
                        public void onChanged(@Nullable List<FilterSetting> settings)
                        {
                            onFilterSettings(settings);
                        }

                        public void onFilterSettings(List<FilterSetting> settings)
                        {
                            // General settings are built first; the category-specific settings
                            // below are appended after them.
                            buildFilterItems(settings);
                            // Removed after the first delivery, null or not, so later updates of
                            // this data do not add duplicate rows.
                            settingsLiveData.removeObserver(this);

                            // and again with live data
                            Set<String> categoryList = CollectionUtils.safe(viewModel.getSource().getQuery().getCategories());
                            // Only a tour with exactly one category, and with the dms flag off,
                            // loads extra category settings; two categories or any other filter
                            // type skip them.
                            if (categoryList.size() == 1 && filterType == FilterType.TOUR
                                    && !getResources().getBoolean(R.bool.dms__enabled))
                            {
                                String categoryId = categoryList.iterator().next();
                                final LiveData<List<FilterSetting>> settingsLiveData =
                                        viewModel.loadCategoryFilterSettings(filterType, categoryId, quantityFormat);
                                settingsLiveData.observe(
                                        getLifecycleOwner(),
                                        new Observer<List<FilterSetting>>()
                                        {
                                            @Override
                                            public void onChanged(@Nullable List<FilterSetting> settings)
                                            {
                                                onCategoryFilterSettings(settings);
                                            }

                                            public void onCategoryFilterSettings(List<FilterSetting> settings)
                                            {
                                                // Appended below the general rows, since
                                                // buildFilterItems does not clear the container.
                                                buildFilterItems(settings);
                                                settingsLiveData.removeObserver(this);
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * Splits settings into runs of consecutive settings with the same UI group name, then renders
     * each run. A run whose settings are all SELECT, share one group type and hold at least five
     * values in total becomes one SelectionButton that opens a picker; every other run gets a
     * title label or spacer, then one wrapper row per setting filled by bindFilterItem. Spacing
     * depends on the previous run through lastGroupTitle, lastUIType and
     * lastGroupUsedSelectButton.
     */
    private void buildFilterItems(List<FilterSetting> settings)
    {
        if (settings == null)
        {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        if (layoutInflater == null)
        {
            return;
        }

        // Hidden as soon as any non-null list arrives, even one that yields no rows.
        loadingStateView.setVisibility(View.GONE);

        List<List<FilterSetting>> settingGroups = new ArrayList<>();
        List<FilterSetting> currentGroup = new ArrayList<>();

        String lastGroupName = null;
        // Runs are formed by adjacency, not by name: group names A, A, B, A give three runs, A
        // then B then A, and not two.
        for (FilterSetting setting : settings)
        {
            String groupName = setting.getUI().getGroup().getName();
            if (lastGroupName == null || !lastGroupName.equals(groupName))
            {
                currentGroup = new ArrayList<>();
                settingGroups.add(currentGroup);
            }
            currentGroup.add(setting);
            lastGroupName = groupName;
        }

        // Non-empty start value, so the first run is preceded by a spacer and divider when it is a
        // select button or has no title, just as after a titled run.
        String lastGroupTitle = "Initial";
        FilterUI.Type lastUIType = null;
        boolean lastGroupUsedSelectButton = false;
        for (List<FilterSetting> newGroup : settingGroups)
        {
            final List<FilterModuleItem> uiGroup = new ArrayList<>();
            // The title comes from the run's first setting; a null title becomes empty, which
            // means no label and no entry in groupedWrappers.
            String groupTitle = newGroup.size() > 0 && newGroup.get(0).getUI().getGroup().getTitle() != null ?
                    newGroup.get(0).getUI().getGroup().getTitle() : "";

            // Reset per run, so after the loop it reflects only what the rows of the last run set.
            hasActiveFilters = false;
            boolean isSelectGroup = true;
            boolean sameGroupType = true;
            FilterUIGroup.Type groupType = null;
            int childComponentsCount = 0;

            for (FilterSetting setting : newGroup)
            {
                // Stays true only while every setting in the run is SELECT.
                isSelectGroup = isSelectGroup && setting.getUI().getType() == FilterUI.Type.SELECT;

                // Counts what the picker would list: each SELECT adds its number of values and
                // every other UI type adds one. For example SELECT settings with three and two
                // values give five, which reaches the button threshold.
                if (setting.getUI().getType() == FilterUI.Type.SELECT)
                {
                    childComponentsCount += setting.getUI().getValues().size();
                }
                else
                {
                    childComponentsCount++;
                }

                // The first setting fixes groupType; any later mismatch clears sameGroupType for
                // the rest of the run.
                if (groupType == null)
                {
                    groupType = setting.getUI().getGroup().getType();
                }
                else
                {
                    sameGroupType = sameGroupType && setting.getUI().getGroup().getType() == groupType;
                }
            }

            if (!groupTitle.isEmpty())
            {
                // The list is registered before any row exists and is filled by the per-setting
                // loop below; for a button run it stays empty.
                groupedWrappers.put(groupTitle, uiGroup);
            }

            // For example one SELECT setting with five values in a single-select group becomes a
            // button, while four values, or a mix with a slider, get ordinary rows.
            if (sameGroupType && isSelectGroup && childComponentsCount >= 5)
            {
                if (this.getContext() == null)
                {
                    return;
                }
                // A spacer and divider separate the button from a preceding titled run that was
                // not a button, or from a range slider row; consecutive buttons sit directly under
                // each other.
                if ((!lastGroupTitle.isEmpty() && !lastGroupUsedSelectButton)
                        || lastUIType == FilterUI.Type.RANGE_SLIDER)
                {
                    addSpacer();
                    addDivider();
                }

                SelectionButton selectButton = new SelectionButton(getContext());
                selectButton.setText(groupTitle);
                ColorDrawable transparentDrawable = new ColorDrawable(
                        ContextCompat.getColor(getContext(), R.color.oa_gray_separator));
                selectButton.setDividerColor(transparentDrawable);
                selectButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_white));

                // The first setting's group type stands for the run; sameGroupType already
                // guarantees that every setting shares it.
                final FilterUIGroup.Type selectGroupType = newGroup.get(0).getUI().getGroup().getType();
                // Always SELECT here, because every setting in the run is SELECT; recorded so the
                // next run's spacing rules see it.
                lastUIType = newGroup.get(0).getUI().getType();

                // More than 15 values, for example 16, open the picker in its scrolling variant.
                final boolean useScrollingRadioButtonRecyclerView = childComponentsCount > 15;

                List<TreePickerFragment.TreeItem> childItems = new ArrayList<>();
                List<String> labels = new ArrayList<>();

                // Every value of every setting in the run becomes one picker item, in setting and
                // then value order.
                for (FilterSetting setting : newGroup)
                {
                    Set<FilterValue> selectedSettingsValues = getSelectedValues(setting);

                    for (FilterValue value : setting.getUI().getValues())
                    {
                        // The id packs setting name and value, and the subtitle packs filter type,
                        // group type and invert flag, each joined with //; onChildSelected splits
                        // them back, so names and values must not contain //.
                        TreePickerFragment.TreeItem item = new TreePickerFragment.TreeItem(value.getTitle(),
                                setting.getName() + "//" + value.getValue(),
                                setting.getFilter().getType().mRawValue + "//" + selectGroupType.mRawValue + "//"
                                        + value.isInvert(), null, -1, null);

                        // Values already selected in the query, or a default chosen by
                        // getSelectedValues, start checked and are collected for the button's
                        // sub-text.
                        if (selectedSettingsValues.contains(value))
                        {
                            item.setSelected(true);
                            labels.add(value.getTitle());
                        }

                        childItems.add(item);
                    }
                }

                // Sub-text lists the selected titles with the first one capitalized; with none
                // selected, the sub-text is not set.
                setSubTextCapitalized(selectButton, labels);
                // The same childItems list is passed to the picker on every click of this button.
                selectButton.setOnClickListener(v -> showSubModule(childItems, selectGroupType,
                        useScrollingRadioButtonRecyclerView, groupTitle, selectButton, v));

                // Appending at the current child count keeps rows in the order of the runs.
                filterItemsWrapper.addView(selectButton, filterItemsWrapper.getChildCount());
                lastGroupUsedSelectButton = true;

                lastGroupTitle = groupTitle;
                // Skips the per-setting rows, which the button replaces for this run.
                continue;
            }
            else
            {
                lastGroupUsedSelectButton = false;

                // A titled run gets a label and a divider; an untitled run gets a spacer and
                // divider, unless the previous run was untitled too, in which case it gets
                // nothing.
                if (!groupTitle.isEmpty())
                {
                    View view = layoutInflater.inflate(R.layout.view_label, filterItemsWrapper, false);

                    TextView label = view.findViewById(R.id.text_label);
                    label.setText(groupTitle);
                    filterItemsWrapper.addView(view, filterItemsWrapper.getChildCount());

                    addDivider();
                }
                else if (!lastGroupTitle.isEmpty())
                {
                    addSpacer();
                    addDivider();
                }
            }

            for (FilterSetting setting : newGroup)
            {
                View view;
                // A fresh id lets findViewById fetch the just-added wrapper back as its typed
                // class.
                int viewId = View.generateViewId();

                // A divider always follows a range slider row, also between two sliders within one
                // run.
                if (lastUIType == FilterUI.Type.RANGE_SLIDER)
                {
                    addDivider();
                }

                // Updated before the switch, so it changes even for a setting whose group type is
                // rejected below.
                lastUIType = setting.getUI().getType();

                // The wrapper layout is chosen by group type; any other group type is logged and
                // produces no row.
                switch (setting.getUI().getGroup().getType())
                {
                    case SINGLE_SELECT:
                    {
                        view = layoutInflater.inflate(R.layout.view_filter_module_single_select_wrapper, filterItemsWrapper, false);

                        view.setId(viewId);
                        filterItemsWrapper.addView(view, filterItemsWrapper.getChildCount());

                        FilterModuleSingleSelectWrapper singleSelectionWrapper = filterItemsWrapper.findViewById(viewId);
                        singleSelectionWrapper.setFilterSetting(setting);

                        bindFilterItem(setting, view, layoutInflater);

                        uiGroup.add(singleSelectionWrapper);
                        // Single-select wrappers also receive the run list, the same object that
                        // keeps growing as later settings of the run are added.
                        singleSelectionWrapper.setUiGroup(uiGroup);
                        break;
                    }

                    case MULTI_SELECT:
                    {
                        view = layoutInflater.inflate(R.layout.view_filter_module_multi_select_wrapper, filterItemsWrapper, false);

                        view.setId(viewId);
                        filterItemsWrapper.addView(view, filterItemsWrapper.getChildCount());

                        FilterModuleMultiSelectWrapper multiSelectionWrapper = filterItemsWrapper.findViewById(viewId);
                        multiSelectionWrapper.setFilterSetting(setting);

                        bindFilterItem(setting, view, layoutInflater);

                        // Multi-select wrappers join the run list but are not given it.
                        uiGroup.add(multiSelectionWrapper);

                        break;
                    }

                    default:
                        DebugLog.logError(getClass().getName(), "Invalid GroupType: " + setting.getUI().getGroup().getType());
                        break;
                }
            }
            // Recorded here only for ordinary runs; the button branch records its own title before
            // continuing.
            lastGroupTitle = groupTitle;
        }
    }

    /**
     * Opens a SelectionFragment over the sub-module container, as single-select when the group
     * type is SINGLE_SELECT, and remembers the button so onChildSelected can refresh its sub-text.
     */
    private void showSubModule(List<TreePickerFragment.TreeItem> childItems, FilterUIGroup.Type groupType,
            boolean useScrollingView, String groupTitle, SelectionButton selectButton, View v)
    {
        SelectionFragment fragment = SelectionFragment.newInstance(
                childItems, groupType == FilterUIGroup.Type.SINGLE_SELECT,
                useScrollingView, true, false, groupTitle);

        if (FragmentExtensionsKt.isFragmentSafe(this))
        {
            getChildFragmentManager().beginTransaction()                            // Start transaction
                    .replace(R.id.fragment_container_sub_module, fragment) // Open the fragment
                    .addToBackStack(null)                                  // Add to back stack
                    .commit();                                             // Commit
        }
        // Set even when the fragment was not in a safe state and no transaction ran.
        pendingSubModuleButton = selectButton;
    }

    /**
     * Adds an empty full-width view of 16dp height as vertical gap between runs.
     */
    private void addSpacer()
    {
        filterItemsWrapper.addView(
                new View(getContext()),
                filterItemsWrapper.getChildCount(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPixelSize(requireContext(), 16.0f)));
    }

    /**
     * Adds a full-width line of 1dp height in the separator color.
     */
    private void addDivider()
    {
        View dividerLine = new View(getContext());
        dividerLine.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_separator));
        filterItemsWrapper.addView(
                dividerLine,
                filterItemsWrapper.getChildCount(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPixelSize(requireContext(), 1.0f)));
    }

    /**
     * Fills one inflated wrapper row for a setting according to its UI type, restores its state
     * from the view model's query and wires handlers that write back into the query builder.
     * SELECT settings with a MULTI_VALUE parameter show one checkbox or radio child per value;
     * other SELECT settings form a single toggle row; date range, value slider and range slider
     * rows add their controls to the secondary box.
     */
    private void bindFilterItem(final FilterSetting setting, View view, LayoutInflater inflater)
    {
        FilterModuleItem wrapper = (FilterModuleItem) view;
        LinearLayout header = view.findViewById(R.id.filter_module_item_header);
        LinearLayout smallWrapper = view.findViewById(R.id.filter_module_secondary_box);
        boolean isMultiSelect = setting.getUI().getGroup().getType() == FilterUIGroup.Type.MULTI_SELECT;
        boolean isMultiValue = setting.getFilter().getType() == Parameter.Type.MULTI_VALUE;

        switch (setting.getUI().getType())
        {
            case SELECT:
                // Header and divider of the row are hidden, since each value below gets its own
                // child row with its own label.
                if (isMultiValue)
                {
                    header.setVisibility(View.GONE);
                    view.findViewById(R.id.divider_line_view).setVisibility(View.GONE);

                    Set<FilterValue> selectedValues = getSelectedValues(setting);
                    // Overwritten per setting: true whenever getSelectedValues returns anything,
                    // which includes its default, inverted or empty-valued fallback.
                    hasActiveFilters = !selectedValues.isEmpty();

                    for (final FilterValue value : setting.getUI().getValues())
                    {
                        int multiValueViewId = View.generateViewId();
                        View multiValueContainer;

                        if (isMultiSelect)
                        {
                            multiValueContainer = inflater.inflate(R.layout.view_filter_module_multi_select_item, smallWrapper, false);

                            final CheckBox checkbox = multiValueContainer.findViewById(R.id.filter_module_item_checkbox);
                            // The box is checked before its listener is attached, so restoring
                            // state does not write to the query.
                            if (selectedValues.contains(value))
                            {
                                ((CheckBox) multiValueContainer.findViewById(R.id.filter_module_item_checkbox)).setChecked(true);
                            }

                            // Each change adds or removes only this value in the multi-value
                            // parameter.
                            checkbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                                    updateMultiValue(value, setting, buttonView, isChecked));

                            // If a multi-select is shown as combination of label + multi select ui element, the checkbox
                            // should toggle on click of the label as well
                            multiValueContainer.setOnClickListener(v -> toggleCheckBox(checkbox, v));

                            wrapper.addMultiValueChild(multiValueContainer);
                        }
                        else
                        {
                            multiValueContainer = inflater.inflate(R.layout.view_filter_module_single_select_item, smallWrapper, false);
                            if (selectedValues.contains(value))
                            {
                                RadioButton button = multiValueContainer.findViewById(R.id.filter_module_item_radio_button);
                                button.setChecked(true);
                            }

                            // A click lets the wrapper handle the radio item first, then rewrites
                            // the parameter so it holds only this value or nothing.
                            multiValueContainer.setOnClickListener(v -> selectSingleValue(view, value, setting, v));

                            wrapper.addMultiValueChild(multiValueContainer);
                        }

                        // Tagged with the value string and given a fresh id so sibling children
                        // stay distinct.
                        multiValueContainer.setTag(value.getValue());
                        multiValueContainer.setId(multiValueViewId);
                        smallWrapper.addView(multiValueContainer);

                        // A divider line is attached directly to the box after each value child.
                        inflater.inflate(R.layout.view_divider_line, smallWrapper, true);

                        if (value.getTitle() != null)
                        {
                            TextView multiValueLabel = multiValueContainer.findViewById(R.id.filter_module_item_label);
                            multiValueLabel.setText(value.getTitle());
                        }
                    }
                }
                else
                {
                    if (setting.getTitle() != null)
                    {
                        TextView headerText = header.findViewById(R.id.filter_module_item_label);
                        headerText.setText(setting.getTitle());
                    }

                    // Restores the checked state from the query: a single-select row is checked
                    // only when the stored value equals its first value, or for RANGE when both
                    // stored ends equal its first two values; a multi-select row is checked
                    // whenever the parameter has any value.
                    GetQuery query = viewModel.getSource().getQuery();
                    String currentValue = query.getStringValue(setting.getName());

                    if (currentValue != null)
                    {
                        boolean applyFilter = false;

                        if (!isMultiSelect)
                        {
                            switch (setting.getFilter().getType())
                            {
                                case SINGLE_VALUE:
                                case BOOL:
                                    // For example a first value of true with true stored checks
                                    // the row, while false stored leaves it unchecked.
                                    applyFilter = setting.getUI().getValues().get(0).getValue().equals(currentValue);
                                    break;

                                case RANGE:
                                    Pair<String, String> values = query.getStringRange(setting.getName());
                                    applyFilter = setting.getUI().getValues().get(0).getValue().equals(values.getFirst())
                                            && setting.getUI().getValues().get(1).getValue().equals(values.getSecond());
                                    break;

                                default:
                                    break;
                            }
                        }
                        else
                        {
                            applyFilter = true;
                        }

                        if (applyFilter)
                        {
                            wrapper.setChecked(true);
                            hasActiveFilters = true;
                        }
                    }

                    // Multi-select rows write through their checkbox; every row also toggles on
                    // click, and that click handler writes to the query only for single-select
                    // rows.
                    if (isMultiSelect)
                    {
                        CheckBox container = view.findViewById(R.id.filter_module_item_checkbox);
                        container.setOnCheckedChangeListener((buttonView, isChecked) ->
                                applyCheckedState(setting, buttonView, isChecked));
                    }

                    view.setOnClickListener(v -> applyFilterSettingValue(isMultiSelect, setting, v));
                }

                break;

            case DATE_PICKER:
                if (setting.getTitle() != null)
                {
                    TextView headerText = header.findViewById(R.id.filter_module_item_label);
                    headerText.setText(setting.getTitle() + "Todo");
                }

                break;

            case DATE_RANGE_PICKER:
                // Hide divider and display date range picker
                if (setting.getTitle() != null)
                {
                    TextView headerText = header.findViewById(R.id.filter_module_item_label);
                    headerText.setText(setting.getTitle());
                }
                else if (setting.getUI().getGroup().getTitle() != null)
                {
                    TextView headerText = header.findViewById(R.id.filter_module_item_label);
                    headerText.setText(setting.getUI().getGroup().getTitle());
                }

                view.findViewById(R.id.divider_line_view).setVisibility(View.GONE);
                inflater.inflate(R.layout.view_filter_module_date_range_picker, smallWrapper, true);
                final SelectionButton fromDateButton = view
                        .findViewById(R.id.filter_module_item_date_from);
                final SelectionButton toDateButton = view
                        .findViewById(R.id.filter_module_item_date_to);

                final ColorDrawable transparentDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_white));
                fromDateButton.setDividerColor(transparentDrawable);
                toDateButton.setDividerColor(transparentDrawable);
                // The setting name as tag lets the date click handlers and onDateSelected find
                // this row again inside the container.
                view.setTag(setting.getName());

                // Defaults: the selected span runs from a fixed early start to the first of a
                // month two years after the current year, and the query bounds start at that early
                // start and 14 days after it.
                final Calendar minimum = Calendar.getInstance();
                minimum.set(2000, 1, 1);
                final Calendar maximum = Calendar.getInstance();
                maximum.set(maximum.get(Calendar.YEAR) + 2, 1, 1);

                long selectedFrom = minimum.getTimeInMillis();
                long selectedTo = maximum.getTimeInMillis();
                // Bounds for the pickers, overridden by the dates of the current query
                long minimumFrom = selectedFrom;
                // Fourteen days add 1,209,600,000 milliseconds to the early start.
                long maximumTo = selectedFrom + TimeUnit.DAYS.toMillis(14);

                try
                {
                    // When the setting has at least two values, non-empty ones preset the button
                    // texts and the selected span; fewer values keep the defaults.
                    if (setting.getUI().getValues().size() >= 2)
                    {
                        String rangeFrom = setting.getUI().getValues().get(0).getValue();
                        String rangeTo = setting.getUI().getValues().get(1).getValue();

                        if (!rangeFrom.equals(""))
                        {
                            Date date = isoDateFormat.parse(rangeFrom);
                            fromDateButton.setValueText(dateFormat.format(date));
                            selectedFrom = date.getTime();
                        }

                        if (!rangeTo.equals(""))
                        {
                            Date date = isoDateFormat.parse(rangeTo);
                            toDateButton.setValueText(dateFormat.format(date));
                            selectedTo = date.getTime();
                        }
                    }

                    GetQuery query = viewModel.getSource().getQuery();
                    String currentValue = query.getStringValue(setting.getName());
                    // The query's dates are applied only when no earlier binding in this run set
                    // hasActiveFilters; they replace the button texts, become the bounds
                    // minimumFrom and maximumTo, and check the row.
                    if (!hasActiveFilters && currentValue != null)
                    {
                        Pair<String, String> strings = query.getStringRange(setting.getName());
                        if (strings != null)
                        {
                            if (!strings.getFirst().equals(""))
                            {
                                Date date = isoDateFormat.parse(strings.getFirst());
                                fromDateButton.setValueText(dateFormat.format(date));
                                minimumFrom = date.getTime();
                            }

                            // The end may be null or empty, which leaves the to button and
                            // maximumTo as they were.
                            if (strings.getSecond() != null && !strings.getSecond().equals(""))
                            {
                                Date date = isoDateFormat.parse(strings.getSecond());
                                toDateButton.setValueText(dateFormat.format(date));
                                maximumTo = date.getTime();
                            }

                            hasActiveFilters = true;
                            wrapper.setChecked(true);
                        }
                        else
                        {
                            DebugLog.logError(getClass().getName(), "Error while parsing the provided selected dates in date range picker: "
                                    + query.getStringValue(setting.getName()));
                        }
                    }
                }
                catch (ParseException ignored)
                {
                    // One unparsable date aborts the rest of the block; values set before it stay
                    // in place.
                    DebugLog.logError(getClass().getName(), "Error while parsing the provided dates in date range picker.");
                }

                // Copied to final locals so the anonymous listeners can capture them.
                final long finalSelectedFrom = selectedFrom;
                final long finalSelectedTo = selectedTo;
                final long finalMinimum = minimumFrom;

                // At click time both buttons' texts are read: a to date caps the maximum and a
                // from date replaces the minimum, which otherwise is the query's start. The
                // picker's tag is the setting name plus _from, which onDateSelected uses to find
                // this row.
                fromDateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The row is looked up again by tag rather than using the captured
                        // buttons, so the texts read are those of the row currently in the
                        // container.
                        View container = filterItemsWrapper.findViewWithTag(setting.getName());
                        final SelectionButton endDateButton =
                                container.findViewById(R.id.filter_module_item_date_to);
                        final SelectionButton startDateButton =
                                container.findViewById(R.id.filter_module_item_date_from);

                        long minimumDate = finalMinimum;
                        long maximumDate = Long.MAX_VALUE;
                        try
                        {
                            String endDateText = endDateButton.getValueText();
                            if (endDateText != null && !endDateText.equals(""))
                            {
                                Date date = dateFormat.parse(endDateText);
                                maximumDate = date.getTime();
                            }

                            String startDateText = startDateButton.getValueText();
                            if (startDateText != null && !startDateText.equals(""))
                            {
                                Date date = dateFormat.parse(startDateText);
                                minimumDate = date.getTime();
                            }
                        }
                        catch (ParseException ignored)
                        {
                            DebugLog.logError(getClass().getName(), "Error while parsing the to date in date range picker.");
                        }

                        // The cap is the earlier of the to date and the default end; with no to
                        // text the maximum stays Long.MAX_VALUE, so the default end wins.
                        DatePickerFragment fragment =
                                DatePickerFragment.newInstance(minimumDate, finalSelectedFrom,
                                        Math.min(maximumDate, finalSelectedTo));

                        showDialog(fragment, setting.getName() + "_from");
                    }
                });

                final long finalMaximumTo = maximumTo;
                // Mirrors the from handler: the from text goes into minimumDate, the to text into
                // maximumDate, falling back to zero and the query's end, and the picker's tag ends
                // with _to.
                toDateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        View container = filterItemsWrapper.findViewWithTag(setting.getName());
                        final SelectionButton startDateButton =
                                container.findViewById(R.id.filter_module_item_date_from);
                        final SelectionButton endDateButton =
                                container.findViewById(R.id.filter_module_item_date_to);

                        long minimumDate = 0L;
                        long maximumDate = finalMaximumTo;
                        try
                        {
                            String endDateText = startDateButton.getValueText();
                            if (endDateText != null && !endDateText.equals(""))
                            {
                                Date date = dateFormat.parse(endDateText);
                                minimumDate = date.getTime();
                            }

                            String startDateText = endDateButton.getValueText();
                            if (startDateText != null && !startDateText.equals(""))
                            {
                                Date date = dateFormat.parse(startDateText);
                                maximumDate = date.getTime();
                            }
                        }
                        catch (ParseException ignored)
                        {
                            DebugLog.logError(getClass().getName(), "Error while parsing the from date in date range picker.");
                        }

                        // The third value passed is the later of minimumDate and the default
                        // start.
                        DatePickerFragment fragment =
                                DatePickerFragment.newInstance(maximumDate,
                                        Math.max(minimumDate, finalSelectedFrom), finalSelectedTo);

                        showDialog(fragment, setting.getName() + "_to");
                    }
                });
                // A click on the row itself toggles it, then removes the date parameter or writes
                // both dates depending on the new state.
                view.setOnClickListener(this::onDateRangeItemClicked);

                break;

            // Slider positions index the setting's values, so the maximum is count minus one; four
            // values give positions 0 to 3.
            case VALUE_SLIDER:
                if (setting.getTitle() != null)
                {
                    TextView headerText = header.findViewById(R.id.filter_module_item_label);
                    headerText.setText(setting.getTitle());
                }

                inflater.inflate(R.layout.view_filter_module_value_slider, smallWrapper, true);
                SeekBar valueSlider = smallWrapper.findViewById(R.id.filter_module_item_value_slider);
                valueSlider.setMax(setting.getUI().getValues().size() - 1);

                // Progress moves to the first value, in list order, that is selected; with nothing
                // selected it stays at its starting position.
                Set<FilterValue> selectedValues = getSelectedValues(setting);
                if (!selectedValues.isEmpty())
                {
                    for (int i = 0; i < setting.getUI().getValues().size(); i++)
                    {
                        FilterValue value = setting.getUI().getValues().get(i);
                        if (selectedValues.contains(value))
                        {
                            valueSlider.setProgress(i);
                            break;
                        }
                    }
                }

                // A UI title containing {0} shows the current value's title in its place, for
                // example Up to {0} with value title 10 km shows Up to 10 km.
                boolean showTitle =
                        setting.getUI().getTitle() != null
                                && setting.getUI().getTitle().contains("{0}");

                if (showTitle)
                {
                    if (setting.getUI().getValues().get(valueSlider.getProgress()).getTitle() != null)
                    {
                        ((TextView) header.findViewById(R.id.filter_module_item_value))
                                .setText(setting.getUI().getTitle().replace("{0}", setting.getUI().getValues().get(valueSlider.getProgress()).getTitle()));
                    }
                }

                // Attached after the restored progress is set, so restoring the position does not
                // write to the query.
                valueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (showTitle)
                        {
                            if (setting.getUI().getValues().get(progress).getTitle() != null)
                            {
                                ((TextView) header.findViewById(R.id.filter_module_item_value))
                                        .setText(setting.getUI().getTitle().replace("{0}", setting.getUI().getValues().get(progress).getTitle()));
                            }
                        }

                        // Each change, whether from the user or not, sets the parameter to the
                        // value at that position.
                        viewModel.getSource().getQueryBuilder().set(setting.getName(), setting.getUI()
                                .getValues().get(progress).getValue());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                break;

            case RANGE_SLIDER:
                if (setting.getUI().getValues() == null)
                {
                    // Skip empty sliders (mostly)
                    return;
                }

                // Header label is looked up even without a title, which then keeps its layout
                // text.
                TextView headerText = header.findViewById(R.id.filter_module_item_label);

                if (setting.getTitle() != null)
                {
                    headerText.setText(setting.getTitle());
                }

                View container = inflater.inflate(R.layout.view_filter_module_range_slider, smallWrapper, false);

                smallWrapper.addView(container);
                RangeBar rangeBar = smallWrapper.findViewById(R.id.filter_module_range_bar);
                // One tick per value, so bar indices map directly to positions in the value list.
                rangeBar.setTickCount(setting.getUI().getValues().size());

                // Mirror the range bar for right to left layouts
                if (getContext().getResources().getBoolean(R.bool.is_right_to_left))
                {
                    rangeBar.setRotation(180f);
                }

                // Thumbs are restored only when the parameter is stored; otherwise the bar keeps
                // its own starting indices.
                final GetQuery query = viewModel.getSource().getQuery();
                if (query.getStringValue(setting.getName()) != null)
                {
                    int leftIndex = 0;
                    // The loop only checks indexes below the value count, so the right index is
                    // changed only when a value matches. Without a match it stays at the last
                    // tick.
                    int rightIndex = setting.getUI().getValues().size() - 1;

                    Pair<String, String> range = null;

                    // Activity-scale filters read their pair from a map keyed by difficulties
                    // group id; all other filters read a plain range.
                    if (setting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE)
                    {
                        Map<String, Pair<String, String>> values = viewModel.getSource().
                                getQuery().getActivityScaleValues(setting.getName());

                        if (values != null)
                        {
                            range = values.get(setting.getFilter().getDifficultiesGroupId());
                        }
                    }
                    else
                    {
                        range = query.getStringRange(setting.getName());
                    }

                    if (range != null)
                    {
                        // The last match wins for each end; for values a, b, c, d and a stored
                        // range of b to c, the indices become 1 and 2.
                        for (int i = 0; i < setting.getUI().getValues().size(); i++)
                        {
                            if (setting.getUI().getValues().get(i).getValue().equals(range.getFirst()))
                            {
                                leftIndex = i;
                            }

                            if (setting.getUI().getValues().get(i).getValue().equals(range.getSecond()))
                            {
                                rightIndex = i;
                            }
                        }
                        rangeBar.setRangeIndices(leftIndex, rightIndex);
                    }
                    else
                    {
                        DebugLog.logError(getClass().getName(), "There was an error trying to get the range out of: "
                                + query.getStringValue(setting.getName()));
                    }
                }

                // A UI title with both {0} and {1} shows the left and right value titles, and is
                // left alone when either title is null.
                if (setting.getUI().getTitle() != null && setting.getUI().getTitle().contains("{0}")
                        && setting.getUI().getTitle().contains("{1}"))
                {
                    if (setting.getUI().getValues().get(rangeBar.getLeftIndex()).getTitle() != null
                            && setting.getUI().getValues().get(rangeBar.getRightIndex()).getTitle() != null)
                    {
                        ((TextView) header.findViewById(R.id.filter_module_item_value))
                                .setText(setting.getUI().getTitle()
                                        .replace("{0}", setting.getUI().getValues()
                                                .get(rangeBar.getLeftIndex()).getTitle())
                                        .replace("{1}", setting.getUI().getValues()
                                                .get(rangeBar.getRightIndex()).getTitle()));
                    }
                }

                // Every thumb movement updates the header and the query through onRangeChanged.
                rangeBar.setOnRangeBarChangeListener((com.zendelix.framework.views.rangebar.OnRangeBarChangeListener) (bar, left, right) ->
                        onRangeChanged(setting, header, bar, left, right));

                break;

            default:
                DebugLog.logError(getClass().getName(), "Unknown UI render type for server provided filter setting!");
                break;
        }
    }

    /**
     * Writes a multi-select toggle row's checkbox change into the query. For SINGLE_VALUE and
     * BOOL, the first value is set when the checked state differs from its invert flag and the key
     * is removed otherwise; for RANGE, checking sets the first two values as bounds and clearing
     * removes the key.
     */
    private void applyCheckedState(FilterSetting setting, CompoundButton compoundButton, boolean isChecked)
    {
        String key = setting.getName();

        switch (setting.getFilter().getType())
        {
            case SINGLE_VALUE:
            case BOOL:
                FilterValue trueValue = setting.getUI().getValues().size() > 0 ?
                        setting.getUI().getValues().get(0) : null;

                if (trueValue != null)
                {
                    // For example an inverted value is written when the box is cleared: invert
                    // true and isChecked false give true.
                    boolean isTrueValue = trueValue.isInvert() != isChecked;
                    if (isTrueValue)
                    {
                        viewModel.getSource().getQueryBuilder().set(key, trueValue.getValue());
                        hasActiveFilters = true;
                    }
                    else
                    {
                        viewModel.getSource().getQueryBuilder().remove(key);
                    }
                }
                break;

            case RANGE:
                FilterValue firstValue = setting.getUI().getValues().size() > 0 ?
                        setting.getUI().getValues().get(0) : null;
                FilterValue lastValue = setting.getUI().getValues().size() > 1 ?
                        setting.getUI().getValues().get(1) : null;

                if (firstValue != null && lastValue != null)
                {
                    if (isChecked)
                    {
                        viewModel.getSource().getQueryBuilder().set(key, firstValue.getValue(), lastValue.getValue());
                        hasActiveFilters = true;
                    }
                    else
                    {
                        viewModel.getSource().getQueryBuilder().remove(key);
                    }
                }
                break;

            default:
                break;
        }

        // Set true after every call, including removals and parameter types that change nothing.
        hasActiveFilters = true;
    }

    /**
     * Toggles the clicked row first so its new state drives the query. Multi-select rows stop
     * after the toggle and make no query change here; single-select rows set or remove their
     * parameter like applyCheckedState, reading the key from the wrapper's setting.
     */
    private void applyFilterSettingValue(boolean isMultiSelect, final FilterSetting setting, final View innerWrapper)
    {
        FilterModuleItem wrapper = (FilterModuleItem) innerWrapper;
        FilterSetting clickedSetting = wrapper.getFilterSetting();

        wrapper.toggle();

        if (isMultiSelect)
        {
            return;
        }

        String key = clickedSetting.getName();
        FilterValue trueValue, falseValue;

        switch (clickedSetting.getFilter().getType())
        {
            case SINGLE_VALUE:
            case BOOL:
                trueValue = setting.getUI().getValues().size() > 0 ?
                        setting.getUI().getValues().get(0) : null;
                if (trueValue != null)
                {
                    // For example a non-inverted value is set when the row turns on and removed
                    // when it turns off; an inverted one does the reverse.
                    boolean isTrueValue = trueValue.isInvert() != wrapper.getState();

                    if (isTrueValue)
                    {
                        viewModel.getSource().getQueryBuilder().set(key, trueValue.getValue());
                        hasActiveFilters = true;
                    }
                    else
                    {
                        viewModel.getSource().getQueryBuilder().remove(key);
                    }
                }
                break;

            case RANGE:
                trueValue = setting.getUI().getValues().size() > 0 ?
                        setting.getUI().getValues().get(0) : null;
                falseValue = setting.getUI().getValues().size() > 1 ?
                        setting.getUI().getValues().get(1) : null;

                if (trueValue != null && falseValue != null)
                {
                    if (wrapper.getState())
                    {
                        viewModel.getSource().getQueryBuilder().set(key, trueValue.getValue(), falseValue.getValue());
                        hasActiveFilters = true;
                    }
                    else
                    {
                        viewModel.getSource().getQueryBuilder().remove(key);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds the value to the multi-value parameter when the checked state differs from its invert
     * flag and removes it otherwise; other values of the parameter are left as they are.
     */
    private void updateMultiValue(FilterValue value, FilterSetting setting, CompoundButton buttonView, boolean isChecked)
    {
        boolean addValue = value.isInvert() != isChecked;
        if (addValue)
        {
            viewModel.getSource().getQueryBuilder().addMultiValueParameterValue(setting.getName(), value.getValue());
        }
        else
        {
            viewModel.getSource().getQueryBuilder().removeMultiValueParameterValue(setting.getName(), value.getValue());
        }
    }

    /**
     * Flips the checkbox found inside the clicked row; the change fires its listener, which
     * updates the query.
     */
    private static void toggleCheckBox(CheckBox checkbox, View view)
    {
        ((CheckBox) view.findViewById(R.id.filter_module_item_checkbox)).setChecked(!checkbox.isChecked());
    }

    /**
     * The wrapper handles the radio click first, and the radio's resulting checked state then
     * decides: the parameter is always cleared, and when that state differs from the invert flag
     * this value alone is added back.
     */
    private void selectSingleValue(View parent, FilterValue value, FilterSetting setting, View v)
    {
        FilterModuleSingleSelectWrapper wrapper = (FilterModuleSingleSelectWrapper) parent;

        wrapper.onRadioItemClicked(v);
        RadioButton radioButton = v.findViewById(R.id.filter_module_item_radio_button);

        boolean addValue = value.isInvert() != radioButton.isChecked();
        if (addValue)
        {
            viewModel.getSource().getQueryBuilder().remove(setting.getName());
            viewModel.getSource().getQueryBuilder().addMultiValueParameterValue(setting.getName(), value.getValue());
        }
        else
        {
            viewModel.getSource().getQueryBuilder().remove(setting.getName());
        }
    }

    /**
     * Toggles the row, then removes the parameter when the row ends up off, or writes both dates
     * when it ends up on.
     */
    private void onDateRangeItemClicked(View view)
    {
        FilterModuleItem item = (FilterModuleItem) view;
        item.toggle();

        updateDateFilter(item, !item.getState());
    }

    /**
     * Updates the header text, then writes the range. A full span, left at zero and right at the
     * last index, removes the parameter so no bounds are sent; with five values, 0 and 4 remove it
     * while 1 and 4 set bounds from the values at positions 1 and 4.
     */
    private void onRangeChanged(FilterSetting setting, LinearLayout container, RangeBar bar, int left, int right)
    {
        if (setting.getUI().getTitle() != null && setting.getUI().getTitle().contains("{0}")
                && setting.getUI().getTitle().contains("{1}"))
        {
            if (setting.getUI().getValues().get(left).getTitle() != null
                    && setting.getUI().getValues().get(right).getTitle() != null)
            {
                ((TextView) container.findViewById(R.id.filter_module_item_value))
                        .setText(setting.getUI().getTitle()
                                .replace("{0}", setting.getUI().getValues().get(left).getTitle())
                                .replace("{1}", setting.getUI().getValues().get(right).getTitle()));
            }
        }

        if (left == 0 && right == setting.getUI().getValues().size() - 1)
        {
            // Activity-scale filters change only the entry of their difficulties group id; other
            // filters change the whole key.
            if (setting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE)
            {
                viewModel.getSource().getQueryBuilder().removeActivityScaleParameterValue(
                        setting.getName(),
                        setting.getFilter().getDifficultiesGroupId());
            }
            else
            {
                viewModel.getSource().getQueryBuilder().remove(setting.getName());
            }
        }
        else
        {
            if (setting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE)
            {
                viewModel.getSource().getQueryBuilder().addActivityScaleParameterValue(
                        setting.getName(),
                        setting.getFilter().getDifficultiesGroupId(),
                        setting.getUI().getValues().get(left).getValue(),
                        setting.getUI().getValues().get(right).getValue());
            }
            else
            {
                viewModel.getSource().getQueryBuilder().set(setting.getName(),
                        setting.getUI().getValues().get(left).getValue(),
                        setting.getUI().getValues().get(right).getValue());
            }
        }
    }

    /**
     * Opens the category picker for the current type with the query's categories preselected, then
     * feeds it the tree once it has loaded. Types without a tree type open nothing.
     */
    private void showCategoryPicker()
    {
        if (!FragmentExtensionsKt.isFragmentSafe(this))
        {
            return;
        }

        OoiType ooiTypeToUse = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

        if (ooiTypeToUse == null)
        {
            DebugLog.logError(getClass().getName(), "The category button should not be enabled in this state!");
            return;
        }

        if (CategoryTreeLiveData.TreeType.fromOoiType(ooiTypeToUse) != null)
        {
            final CategoryPickerFragment categoryPicker = CategoryPickerFragment.builder()
                    .setModuleTitle(getResources().getString(R.string.categories))
                    .setPreselected(viewModel.getSource().getQuery().getCategories())
                    .setSingleSelect(false)
                    .setShowAllInElements(true)
                    .build();

            // The safety check at the start already guards this transaction.
            getChildFragmentManager().beginTransaction()                           // Start transaction
                    .replace(R.id.fragment_container_sub_module, categoryPicker) // Open the fragment
                    .addToBackStack(null)                                  // Add to back stack
                    .commit();                                             // Commit

            final LiveData<CategoryTree> treeLiveData = viewModel.loadCategoryTree(ooiTypeToUse);
            treeLiveData.observe(
                    getLifecycleOwner(),
                    new Observer<CategoryTree>()
                    {
                        @Override
                        public void onChanged(@Nullable CategoryTree tree)
                        {
                            onTree(tree);
                        }

                        public void onTree(CategoryTree tree)
                        {
                            // A null tree keeps the observer attached, waiting for a later
                            // non-null tree.
                            if (tree != null)
                            {
                                categoryPicker.setTree(tree);

                                treeLiveData.removeObserver(this);
                            }
                        }
                    });
        }
    }

    /**
     * Keeps a type only when exactly one non-null type with a known search type is picked; zero,
     * several, null or unknown types clear the type. A kept type that has a category tree opens
     * the category picker next. Label, filters and rows are refreshed only when the type actually
     * changed, so picking the same type again keeps the filters.
     */
    @Override
    public void onSelectionChanged(com.zendelix.showcase.content.category.CategoryPickerFragment fragment, List<OoiType> ooiTypes)
    {
        OoiType oldOoiTypeToUse = viewModel.getSource().getOoiType();

        if (ooiTypes == null
                || ooiTypes.size() != 1
                || ooiTypes.get(0) == null
                || SearchType.from(ooiTypes.get(0)) == null)
        {
            viewModel.getSource().setOoiType(null);
        }
        else
        {
            viewModel.getSource().setOoiType(ooiTypes.get(0));

            if (CategoryTreeLiveData.TreeType.fromOoiType(ooiTypes.get(0)) != null)
            {
                showCategoryPicker();
            }
        }

        if (oldOoiTypeToUse != viewModel.getSource().getOoiType())
        {
            updateCategoryLabel();
        }
    }

    /**
     * Updates the button for the current type, then always resets the source's filters and
     * rebuilds the rows, whichever label branch ran.
     */
    private void updateCategoryLabel()
    {
        if (viewModel.getSource().isOoiTypeSelectable() && viewModel.getSource().getOoiType() != null)
        {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            // Null categories make loadCategoryTree show the content type title as sub-text.
            loadCategoryTree(viewModel.getSource().getOoiType(), null);
        }
        else
        {
            ooiSelectionButton.setText(getResources().getString(R.string.choose_category));
            // Sub-text is cleared when no selectable type is set.
            ooiSelectionButton.setSubText("");
        }

        viewModel.getSource().resetFilters();
        rebuildFilterItems();
    }

    /**
     * Writes the picked categories into the query and updates the button sub-text; an empty pick
     * falls back to the content type title, or clears the text without a type. The rows are not
     * rebuilt here but by the back stack listener once the picker closes.
     */
    @Override
    public void onTreesSelected(List<CategoryTree> trees)
    {
        FilterQueryX query = viewModel.getSource().getQuery();
        // Read before the builder changes the query, so it holds the previous categories.
        Set<String> oldCategories = CollectionUtils.safe(query.getCategories());
        Set<String> categories = CollectionUtils.asIdSet(trees);

        viewModel.getSource().getQueryBuilder().categories(categories);

        if (trees.isEmpty())
        {
            OoiType ooiTypeToUse = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

            if (ooiTypeToUse != null)
            {
                loadCategoryTree(ooiTypeToUse, null);
            }
            else
            {
                ooiSelectionButton.setSubText("");
            }
        }
        else
        {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", trees, Category::getTitle));
        }

        // Compared as sets, so the same ids in another order count as unchanged and cause no
        // rebuild.
        categoriesChanged = !oldCategories.equals(categories);
    }

    /**
     * Observes one value only: with categories it loads the tree to resolve their titles; without,
     * and only for a selectable source, it loads content types to show the type's title. A null
     * type returns at once.
     */
    private void loadCategoryTree(final OoiType type, final Set<String> categories)
    {
        if (type == null)
        {
            return;
        }

        if (categories != null && !categories.isEmpty())
        {
            LiveDataExtensionsKt.observeOnce(
                    viewModel.loadCategoryTree(type),
                    getLifecycleOwner(),
                    tree -> showCategoryNames(categories, tree));
        }
        else if (viewModel.getSource().isOoiTypeSelectable())
        {
            LiveDataExtensionsKt.observeOnce(
                    viewModel.loadContentTypes(),
                    getLifecycleOwner(),
                    contentTypes -> showContentTypeTitle(type, contentTypes));
        }
    }

    /**
     * Titles of the categories found for the ids are joined with commas; a null tree leaves the
     * sub-text as it is.
     */
    private void showCategoryNames(Set<String> ids, CategoryTree tree)
    {
        if (tree != null)
        {
            List<CategoryTree> categories = CategoryTreeExtensionsKt.findCategories(tree, ids);
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", categories, CategoryTree::getTitle));
        }
    }

    /**
     * Leaves the sub-text unchanged when no content type matches.
     */
    private void showContentTypeTitle(OoiType type, List<ContentType> ooiTypes)
    {
        final String contentTypeTitle = findContentTypeTitle(type, ooiTypes);
        if (contentTypeTitle != null)
        {
            ooiSelectionButton.setSubText(contentTypeTitle);
        }
    }

    /**
     * Returns the title of the first content type whose name equals the type, or null when either
     * argument is null or nothing matches.
     */
    @Nullable
    private String findContentTypeTitle(OoiType type, List<ContentType> ooiTypes)
    {
        if (type != null && ooiTypes != null)
        {
            for (final ContentType item : ooiTypes)
            {
                if (item.getName() == type)
                {
                    return item.getTitle();
                }
            }
        }

        return null;
    }

    /**
     * Finds the row by stripping the picker's tag suffix: _from and _to choose the matching button
     * and _select a date select button, so a tag of start_from looks up the row tagged start. The
     * chosen button shows the date in medium format, and the row is then checked and its range
     * written.
     */
    @Override
    public void onDateSelected(DatePickerFragment fragment, long date)
    {
        String tag = fragment.getTag();
        // A picker without a tag cannot be matched to a row and is ignored.
        if (tag == null || tag.equals(""))
        {
            return;
        }

        SelectionButton button = null;
        View container = null;

        if (tag.endsWith("_from"))
        {
            container = filterItemsWrapper.findViewWithTag(tag.replace("_from", ""));
            button = container.findViewById(R.id.filter_module_item_date_from);
        }
        else if (tag.endsWith("_to"))
        {
            container = filterItemsWrapper.findViewWithTag(tag.replace("_to", ""));
            button = container.findViewById(R.id.filter_module_item_date_to);
        }
        else if (tag.endsWith("_select"))
        {
            container = filterItemsWrapper.findViewWithTag(tag.replace("_select", ""));
            button = container.findViewById(R.id.filter_module_item_date_select);
        }
        else
        {
            // An unknown suffix leaves both button and container null, so only the log entry
            // remains.
            DebugLog.logError(getClass().getName(), "An error occurred while receiving an onSelectedDateChanged event!");
        }

        if (button != null)
        {
            button.setValueText(dateFormat.format(date));
        }

        if (container != null)
        {
            FilterModuleItem wrapper = (FilterModuleItem) container;
            wrapper.setChecked(true);

            // Passing the negated state after setChecked(true) writes the dates when the row reads
            // as checked.
            updateDateFilter(wrapper, !wrapper.getState());
        }
    }

    /**
     * Either removes the date parameter or writes the range from the buttons' texts, converting
     * the medium display format back to year-month-day; a null or empty text passes through
     * unchanged as an open end.
     */
    private void updateDateFilter(FilterModuleItem wrapper, boolean reset)
    {
        FilterSetting setting = wrapper.getFilterSetting();
        LinearLayout view = (LinearLayout) wrapper;

        if (reset)
        {
            viewModel.getSource().getQueryBuilder().remove(setting.getName());
        }
        else
        {
            // In a single-select group, the parameters of all sibling items are removed before
            // this date range is written. The map is keyed by group title in buildFilterItems and
            // read here by group title as well.
            if (wrapper.getFilterSetting().getUI().getGroup().getType() == FilterUIGroup.Type.SINGLE_SELECT)
            {
                List<FilterModuleItem> modules = groupedWrappers.get(wrapper.getFilterSetting().getUI().getGroup().getTitle());
                if (modules != null)
                {
                    for (FilterModuleItem module : modules)
                    {
                        // Every sibling in the run, including this row's own setting, loses its
                        // parameter before the new range is set.
                        viewModel.getSource().getQueryBuilder().remove(module.getFilterSetting().getName());
                    }
                }
            }

            try
            {
                SelectionButton fromDateButton = view
                        .findViewById(R.id.filter_module_item_date_from);
                SelectionButton toDateButton = view
                        .findViewById(R.id.filter_module_item_date_to);

                String from = fromDateButton.getValueText();
                String to = toDateButton.getValueText();

                String startDateText =
                        from == null || from.equals("")
                                ? from
                                : isoDateFormat.format(dateFormat.parse(from));
                String endDateText =
                        to == null || to.equals("")
                                ? to
                                : isoDateFormat.format(dateFormat.parse(to));

                // Both ends are passed in one call, and either may be null or empty.
                viewModel.getSource().getQueryBuilder().set(setting.getName(), startDateText, endDateText);
            }
            catch (ParseException ignored)
            {
                // A text that no longer parses in medium format leaves the siblings already
                // removed and this parameter unset.
                DebugLog.logError(getClass().getName(), "Error parsing the dates of the date range picker!");
            }
        }
    }

    /**
     * Decodes the picked item's id and subtitle built in buildFilterItems and returns if any part
     * is missing. For MULTI_VALUE parameters a selection adds the value, after clearing the
     * parameter in single-select groups, and a deselection removes only that value; other
     * parameter types set or remove the whole key. The pending button's sub-text then lists all
     * picked labels.
     */
    @Override
    public void onChildSelected(SelectionFragment fragment, TreePickerFragment.TreeItem childItem, boolean isChecked, List<TreePickerFragment.TreeItem> pickedItems)
    {
        String baseId = null;
        String valueId = null;

        String filterType = null;
        String filterUIGroupType = null;
        Boolean isInvertedValue = null;

        if (childItem.getId() != null)
        {
            final String[] keycodesSplit = childItem.getId().split("//");
            // For example an id of difficulty//easy gives the base id difficulty and the value id
            // easy.
            if (keycodesSplit.length >= 2)
            {
                baseId = keycodesSplit[0];
                valueId = keycodesSplit[1];
            }
        }

        if (childItem.getSubtitle() != null)
        {
            final String[] keycodesSplit = childItem.getSubtitle().split("//");
            if (keycodesSplit.length >= 3)
            {
                filterType = keycodesSplit[0];
                filterUIGroupType = keycodesSplit[1];
                // Any text other than true, ignoring case, parses as false.
                isInvertedValue = Boolean.parseBoolean(keycodesSplit[2]);
            }
        }

        if (baseId == null || valueId == null || filterType == null
                || filterUIGroupType == null || isInvertedValue == null)
        {
            return;
        }

        // True when the checked state differs from the invert flag, meaning the value should be in
        // the query.
        boolean isInvertedItem = isInvertedValue != isChecked;

        if (Parameter.Type.MULTI_VALUE.mRawValue.equals(filterType))
        {
            if (isInvertedItem)
            {
                if (FilterUIGroup.Type.SINGLE_SELECT.mRawValue.equals(filterUIGroupType))
                {
                    viewModel.getSource().getQueryBuilder().remove(baseId);
                }

                viewModel.getSource().getQueryBuilder().addMultiValueParameterValue(baseId, valueId);
            }
            else
            {
                viewModel.getSource().getQueryBuilder().removeMultiValueParameterValue(baseId, valueId);
            }
        }
        else if (isInvertedItem)
        {
            viewModel.getSource().getQueryBuilder().set(baseId, valueId);
        }
        else
        {
            viewModel.getSource().getQueryBuilder().remove(baseId);
        }

        // With no picked items the sub-text keeps its previous text, since setSubTextCapitalized
        // skips empty lists.
        if (pendingSubModuleButton != null)
        {
            List<String> labels = new ArrayList<>();
            for (final TreePickerFragment.TreeItem item : pickedItems)
            {
                labels.add(item.getLabel());
            }
            setSubTextCapitalized(pendingSubModuleButton, labels);
        }
    }

    /**
     * Capitalizes the first label in place with the default locale and joins all labels with a
     * comma and space; hiking and running show as Hiking, running. An empty list sets nothing.
     */
    private void setSubTextCapitalized(SelectionButton selectButton, List<String> labels)
    {
        if (labels.size() > 0)
        {
            labels.set(0, labels.get(0).substring(0, 1).toUpperCase()
                    + labels.get(0).substring(1));
            selectButton.setSubText(TextUtils.join(", ", labels));
        }
    }

    /**
     * Maps the query's stored strings for a setting to its FilterValue objects. Single-select
     * SELECT settings read one value, all others a list, and nulls are dropped. With nothing
     * stored, it falls back to the default value unless the parameter was explicitly removed, then
     * to an inverted value, then to a value with an empty string, and finally to an empty set.
     */
    private Set<FilterValue> getSelectedValues(FilterSetting setting)
    {
        boolean isMultiSelect = setting.getUI().getGroup().getType() == FilterUIGroup.Type.MULTI_SELECT;
        boolean hideParameterFromRequest = setting.getUI().getType() == FilterUI.Type.SELECT;

        GetQuery query = viewModel.getSource().getQuery();
        List<String> selectedValueList;

        if (hideParameterFromRequest && !isMultiSelect)
        {
            selectedValueList = CollectionUtils.wrap(query.getStringValue(setting.getName()));
        }
        else
        {
            selectedValueList = query.getStringValues(setting.getName());
        }

        if (selectedValueList == null)
        {
            selectedValueList = new ArrayList<>();
        }

        CollectionUtils.removeNulls(selectedValueList);

        // An explicitly removed parameter skips only the default fallback; the inverted and
        // empty-string fallbacks still apply.
        boolean isRemovedParam = query.getRemovedParameters().contains(setting.getName());

        if (selectedValueList.isEmpty())
        {
            FilterValue defaultValue = null;
            FilterValue invertedValue = null;
            FilterValue nullValue = null;

            // The last matching value in list order fills each fallback slot.
            for (FilterValue value : setting.getUI().getValues())
            {
                if (value.isDefault())
                {
                    defaultValue = value;
                }
                if (value.isInvert())
                {
                    invertedValue = value;
                }
                if (value.getValue().isEmpty())
                {
                    nullValue = value;
                }
            }

            if (defaultValue != null && !isRemovedParam)
            {
                return (Set<FilterValue>) CollectionUtils.wrapInSet(defaultValue);
            }

            if (invertedValue != null)
            {
                return (Set<FilterValue>) CollectionUtils.wrapInSet(invertedValue);
            }

            if (nullValue != null)
            {
                return (Set<FilterValue>) CollectionUtils.wrapInSet(nullValue);
            }

            return new HashSet<>();
        }

        Set<FilterValue> values = new HashSet<>();
        for (FilterValue value : setting.getUI().getValues())
        {
            // Inverted values never match stored strings; stored a and c against values a, b and c
            // return a and c unless one of them is inverted.
            if (selectedValueList.contains(value.getValue()) && !value.isInvert())
            {
                values.add(value);
            }
        }

        return values;
    }
}

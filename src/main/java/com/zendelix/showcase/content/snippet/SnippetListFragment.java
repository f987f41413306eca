/*
 * Shows a list of OOI snippets in a RecyclerView, set up from a Bundle that the nested
 * SnippetListBuilder writes and that onCreate reads back, or from saved instance state when the
 * fragment is recreated. Items come from an OoiSnippetViewModel that createDataSource makes; each
 * PagedResult passes through onResultReceived, which stops the refresh spinner, applies auto-hide
 * and hands the result to the optional host listener. onCreateView wires the adapter to this
 * fragment's callbacks, sets padding, colours and mode-specific decorations, then calls
 * setOrientation, which adds or removes a SwipeRefreshLayout around the list, and then sets up
 * item snapping. In selection mode the action items remove, restore, bookmark, download or pause
 * and resume watching the selected snippets, and remove and restore stay open to undo through a
 * single shared snackbar. Social actions and bookmarks first ask MembershipGate whether a user
 * exists and otherwise open the community screen.
 */
package com.zendelix.showcase.content.snippet;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.livedata.PagedLiveData;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel;
import com.zendelix.showcase.viewmodel.IdentifiableListViewModel;
import com.zendelix.showcase.viewmodel.OoiSnippetViewModel;
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences;
import com.zendelix.showcase.content.OoiListFragment;
import com.zendelix.showcase.content.EmptyViewConfiguration;
import com.zendelix.showcase.content.OoiSnippetUtils;
import com.zendelix.showcase.content.SelectionAdapter;
import com.zendelix.showcase.content.image.DownloadProgressDialog;
import com.zendelix.showcase.content.snippet.query.ImagesOoiDataSource;
import com.zendelix.showcase.content.snippet.query.ProjectBasketsOoiDataSource;
import com.zendelix.showcase.content.snippet.query.RelatedSnippetSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource;
import com.zendelix.showcase.content.snippet.query.BasketSource;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.content.snippet.query.ContentQuerySource;
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource;
import com.zendelix.showcase.content.snippet.query.OfflineMapsOoiDataSource;
import com.zendelix.showcase.content.snippet.query.AvalancheReportSource;
import com.zendelix.showcase.content.verbose.BasketBookmarkDialog;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.framework.adapter.PageIndicatorDecoration;
import com.zendelix.showcase.framework.adapter.PagingAdapter;
import com.zendelix.showcase.framework.animation.ImageKeys;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.offline.OfflineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * The adapter, the bookmark dialog, the shared-element transition and the terms dialog all call
 * back into this fragment through the interfaces listed here, so each callback lands on the same
 * fields and data source.
 */
public class SnippetListFragment extends OoiListFragment<OoiSnippet, SelectionAdapter<OoiSnippet>>
        implements
        OoiSnippetAdapter.SelectionCallback,
        OoiSnippetAdapter.ClickFilter,
        OoiSnippetAdapter.ItemClickListener,
        OnSnippetClickListener,
        BasketBookmarkDialog.BasketBookmarkListener,
        ImageKeys.SharedElementProvider,
        AlertDialogFragment.OnButtonClickListener {

    /**
     * The fragment and its builder share these keys: build() writes the arguments with them,
     * onSaveInstanceState writes saved state with them, and onCreate reads either one the same
     * way.
     */
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_MODE = "mode";
    private static final String KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_ITEM_SNAPPING_ENABLED = "item_snapping_enabled";
    private static final String KEY_NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled";
    private static final String KEY_ITEMS_CLICKABLE = "items_clickable";
    private static final String KEY_ITEMS_LONG_CLICKABLE = "items_long_clickable";
    private static final String KEY_RECYCLER_VIEW_STATE_HORIZONTAL = "state_recycler_view_horizontal";
    private static final String KEY_RECYCLER_VIEW_STATE_VERTICAL = "state_recycler_view_vertical";
    private static final String KEY_ITEM_PADDING = "item_padding";
    private static final String KEY_RECYCLER_VIEW_PADDING = "recyclerview_padding";
    private static final String KEY_SHOW_SNIPPET_COPYRIGHTS = "show_snippet_copyrights";
    private static final String KEY_SHOW_SNIPPET_TITLES = "show_snippet_titles";
    private static final String KEY_ACTION_MENUS = "action_menus";
    /**
     * The key constant is used as spelled in every place that reads or writes it; a new spelling
     * would make old bundles read as the default false.
     */
    private static final String KEY_AUTO_HIDE_IF_EMTPY = "auto_hide_if_empty";
    private static final String KEY_SHOW_AUDIO_GUIDE = "show_audio_guide";
    /**
     * Holds snippet ids as strings; onCreateView uses them in mode 2 only, where a non-empty array
     * picks CheckmarkItemDecoration over the grey badge decoration.
     */
    private static final String KEY_CHECKMARK_COMPLETED_ITEMS = "snippet_ids_with_checkmark_overlay";
    /**
     * Not saved in onSaveInstanceState: onCreateView reads it straight from the arguments each
     * time the view is built.
     */
    private static final String KEY_CENTER_SMALL_LIST = "center_small_list";

    /**
     * A recreated fragment gets its configuration back only from its arguments and saved state, so
     * every option has to go through setArguments, as createFragment does.
     */
    public SnippetListFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the adapter from fields that onCreate fills (mode, padding, menus, flags), so it
     * gives the configured adapter only once onCreate has run; subclasses change the adapter by
     * overriding createSnippetAdapter.
     */
    @Override
    protected SelectionAdapter createAdapter() {
        return createSnippetAdapter();
    }

    /**
     * Despite the name this returns a builder with defaults, not a fragment; createFragment on the
     * builder makes the fragment.
     */
    public static SnippetListBuilder newInstance() {
        return new SnippetListBuilder();
    }

    /**
     * Starts the builder from an existing arguments bundle, for example to copy one list's set-up
     * and change a few options.
     */
    public static SnippetListBuilder newInstance(Bundle fromArguments) {
        return new SnippetListBuilder(fromArguments);
    }

    /**
     * Same as newInstance(): a fresh builder with the defaults set in its no-argument constructor.
     */
    public static SnippetListBuilder builder() {
        return new SnippetListBuilder();
    }

    public static SnippetListBuilder newBuilder() {
        return new SnippetListBuilder();
    }

    /** A builder with its defaults, ads shown (the name the module screens use). */
    public static SnippetListBuilder showAdView() { return new SnippetListBuilder().setAdsEnabled(true); }
    /**
     * fromArguments matches newInstance(Bundle), and snippetSource matches newInstance().
     */
    public static SnippetListBuilder fromArguments(Bundle arguments) { return new SnippetListBuilder(arguments); }
    public static SnippetListBuilder snippetSource() { return new SnippetListBuilder(); }

    /**
     * The fragment-dependency fields below are set from outside this class and may each be null;
     * every use in this class checks for null first, so a host may leave any of them out.
     */
    @BaseFragment.FragmentDependency
    private ItemsLoadedListener loadedListener;

    @BaseFragment.FragmentDependency
    private ItemClickListener itemClickListener;

    @BaseFragment.FragmentDependency
    private ActionModeCallback actionModeCallback;

    @BaseFragment.FragmentDependency
    private VisibleItemListener visibleItemListener;

    @BaseFragment.FragmentDependency
    private ItemClickFilter itemClickFilter;

    /**
     * The fields from here to checkmarkSnippetIds mirror the builder options; onCreate fills them
     * from saved state or arguments, and onSaveInstanceState writes most of them back.
     */
    private int orientation;
    /**
     * Always passed through OoiSnippetUtils.normalizeMode at the end of onCreate; 2 is the default
     * when no value is stored.
     */
    private int mode;
    /**
     * A colour resource id, resolved with ContextCompat.getColor in onCreateView; 0 means no
     * colour is set and the list keeps its background.
     */
    private int backgroundColor;
    private boolean autoHideIfEmpty;
    private boolean itemSnappingEnabled;
    private boolean nestedScrollingEnabled;
    private boolean itemsClickable;
    private boolean itemsLongClickable;
    /**
     * Set to true by default only when arguments or saved state exist; with neither it stays
     * false, so such a list never gets a SwipeRefreshLayout.
     */
    private boolean swipeToRefresh;
    /**
     * Read only from the arguments in onCreate and not written to saved state; the arguments
     * survive recreation, so the value comes back from there.
     */
    private boolean adsEnabled;
    private boolean showSnippetCopyrights;
    private boolean showSnippetTitles;
    private boolean showAudioGuide;
    /**
     * Per-item padding handed to the adapter; when null createSnippetAdapter uses
     * OoiSnippetUtils.getPaddingForMode for the current mode.
     */
    private int[] itemPadding;
    /**
     * Four values (start, top, end, bottom) passed to setPaddingRelative; when null the mode's
     * margins from OoiSnippetUtils.getMarginsForMode are used instead.
     */
    private int[] recyclerViewPadding;
    /**
     * Menu resource ids for the adapter; null and an empty array are kept apart, since only a
     * non-null array is written to a bundle.
     */
    private int[] actionMenus;
    private String[] checkmarkSnippetIds;

    /**
     * At most one snackbar is shown at a time. Starting a new one dismisses the old, and a
     * dismissal without its Undo button runs that snackbar's callback, which commits the pending
     * remove or restore before the next action begins.
     */
    private Snackbar undoSnackbar;

    /**
     * Scroll positions are kept per orientation; saveLayoutState fills the one for the current
     * orientation and restoreScrollState applies only that one.
     */
    private Parcelable horizontalLayoutState;
    private Parcelable verticalLayoutState;

    private OoiSnippetViewModel snippetViewModel;

    /**
     * Scoped to this fragment by ViewModelProvider(this), so the same instance returns after a
     * configuration change and its observed state can reopen the terms dialog.
     */
    private ChallengeSignupViewModel termsViewModel;
    /**
     * Created in onCreate; setItemSnappingEnabled uses it, so snapping can be switched only after
     * onCreate.
     */
    private PagerSnapHelper snapHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set default values
        {
            // These defaults only hold when a later branch does not overwrite them, which is the
            // case when there are neither saved state nor arguments.
            snapHelper = new PagerSnapHelper();
            orientation = RecyclerView.VERTICAL;
            nestedScrollingEnabled = true;
            itemsClickable = true;
            itemsLongClickable = true;
            showSnippetTitles = true;
            showSnippetCopyrights = true;
            backgroundColor = 0;

            // Ads are read from the arguments on every path, also after a restore; null arguments
            // turn ads on, as does a missing key.
            Bundle arguments = getArguments();
            adsEnabled = arguments == null
                    || arguments.getBoolean(SnippetListBuilder.KEY_ENABLE_ADS, true);
        }
        // Saved state wins over the arguments, so options the fragment changed at runtime, such as
        // orientation through setOrientation, survive recreation.
        if (savedInstanceState != null) {
            autoHideIfEmpty = savedInstanceState.getBoolean(KEY_AUTO_HIDE_IF_EMTPY, false);
            orientation = savedInstanceState.getInt(KEY_ORIENTATION, RecyclerView.VERTICAL);
            mode = savedInstanceState.getInt(KEY_MODE, 2);
            backgroundColor = savedInstanceState.getInt(KEY_BACKGROUND_COLOR, 0);
            itemSnappingEnabled = savedInstanceState.getBoolean(KEY_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = savedInstanceState.getBoolean(KEY_NESTED_SCROLLING_ENABLED, true);
            itemsClickable = savedInstanceState.getBoolean(KEY_ITEMS_CLICKABLE, true);
            itemsLongClickable = savedInstanceState.getBoolean(KEY_ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = savedInstanceState.getBoolean(SnippetListBuilder.KEY_SWIPE_TO_REFRESH, true);
            // The layout manager states exist only in saved state; the arguments never carry them.
            horizontalLayoutState = savedInstanceState.getParcelable(KEY_RECYCLER_VIEW_STATE_HORIZONTAL);
            verticalLayoutState = savedInstanceState.getParcelable(KEY_RECYCLER_VIEW_STATE_VERTICAL);
            itemPadding = savedInstanceState.getIntArray(KEY_ITEM_PADDING);
            recyclerViewPadding = savedInstanceState.getIntArray(KEY_RECYCLER_VIEW_PADDING);
            actionMenus = savedInstanceState.getIntArray(KEY_ACTION_MENUS);
            // These three reads have no default and give false on a missing key;
            // onSaveInstanceState always writes them, so a restored bundle holds them.
            showSnippetCopyrights = savedInstanceState.getBoolean(KEY_SHOW_SNIPPET_COPYRIGHTS);
            showSnippetTitles = savedInstanceState.getBoolean(KEY_SHOW_SNIPPET_TITLES);
            showAudioGuide = savedInstanceState.getBoolean(KEY_SHOW_AUDIO_GUIDE);
            checkmarkSnippetIds = savedInstanceState.getStringArray(KEY_CHECKMARK_COMPLETED_ITEMS);
        } else {
            // A fresh start has no scroll position to restore.
            horizontalLayoutState = null;
            verticalLayoutState = null;

            Bundle bundle = getArguments();
            if (bundle != null) {
                autoHideIfEmpty = bundle.getBoolean(KEY_AUTO_HIDE_IF_EMTPY, false);
                orientation = bundle.getInt(KEY_ORIENTATION, RecyclerView.VERTICAL);
                mode = bundle.getInt(KEY_MODE, 2);
                backgroundColor = bundle.getInt(KEY_BACKGROUND_COLOR, 0);
                itemSnappingEnabled = bundle.getBoolean(KEY_ITEM_SNAPPING_ENABLED, false);
                nestedScrollingEnabled = bundle.getBoolean(KEY_NESTED_SCROLLING_ENABLED, true);
                itemsClickable = bundle.getBoolean(KEY_ITEMS_CLICKABLE, true);
                itemsLongClickable = bundle.getBoolean(KEY_ITEMS_LONG_CLICKABLE, true);
                swipeToRefresh = bundle.getBoolean(SnippetListBuilder.KEY_SWIPE_TO_REFRESH, true);
                itemPadding = bundle.getIntArray(KEY_ITEM_PADDING);
                recyclerViewPadding = bundle.getIntArray(KEY_RECYCLER_VIEW_PADDING);
                actionMenus = bundle.getIntArray(KEY_ACTION_MENUS);
                showSnippetCopyrights = bundle.getBoolean(KEY_SHOW_SNIPPET_COPYRIGHTS, true);
                showSnippetTitles = bundle.getBoolean(KEY_SHOW_SNIPPET_TITLES, true);
                showAudioGuide = bundle.getBoolean(KEY_SHOW_AUDIO_GUIDE, false);
                checkmarkSnippetIds = bundle.getStringArray(KEY_CHECKMARK_COMPLETED_ITEMS);
            } else {
                mode = 2;
            }
        }
        // Runs on all three paths, so a raw mode from saved state or from a builder that never
        // normalized it is normalized here as well.
        mode = OoiSnippetUtils.normalizeMode(mode);
        termsViewModel = new ViewModelProvider(this).get(ChallengeSignupViewModel.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each new state from the view model goes to showTermsDialog, which opens the dialog only
        // when the state asks for terms to be accepted.
        super.onActivityCreated(savedInstanceState);
        // Support the challenge terms dialog directly from the list fragment
        termsViewModel.getState().observe(getLifecycleOwner(), this::showTermsDialog);
    }

    /**
     * The tag given to the dialog here is the one onButtonClick tests, so both strings have to
     * stay equal for the answer to reach acceptTerms.
     */
    private void showTermsDialog(ChallengeSignupViewModel.ChallengeState state) {
        if (state == null || !state.isAcceptTermsRequired()) {
            return;
        }
        // buildTermsDialog may return null, and then nothing is shown even though terms are
        // required.
        AlertDialogFragment dialog = state.buildTermsDialog(requireContext());
        if (dialog != null) {
            showDialog(dialog, "terms_conditions_dialog");
        }
    }

    @Override
    protected void restoreScrollState() {
        // Restore horizontal or vertical layout manager states
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            // Example: state saved while horizontal and the list is still horizontal, so
            // horizontalLayoutState is applied; if only verticalLayoutState is set but the
            // orientation is horizontal, nothing is restored and the list starts at the top.
            if (orientation == RecyclerView.HORIZONTAL && horizontalLayoutState != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(horizontalLayoutState);
            } else if (orientation == RecyclerView.VERTICAL && verticalLayoutState != null) {
                getRecyclerView().getLayoutManager().onRestoreInstanceState(verticalLayoutState);
            }
        }
    }

    @Override
    protected void onResultReceived(PagedResult<OoiSnippet> pagedResult) {
        // Disable the SwipeRefreshLayout loader once items are loaded
        if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }
        // Automatically hide if no item is in the list
        if (getView() != null && autoHideIfEmpty) {
            // With auto-hide on, the whole fragment view goes GONE for an empty result and back to
            // VISIBLE once any element arrives; with auto-hide off its visibility is left alone.
            if (pagedResult.getAllElements().isEmpty()) {
                getView().setVisibility(View.GONE);
            } else {
                getView().setVisibility(View.VISIBLE);
            }
        }
        // Pass the result to the listener if available
        if (loadedListener != null) {
            // Runs for every result, empty ones too, after the spinner and the visibility have
            // already been updated.
            loadedListener.onItemsLoaded(this, pagedResult);
        }
    }

    @Override
    protected IdentifiableListViewModel<OoiSnippet> createDataSource() {
        // The view model is also kept in snippetViewModel; ViewModelProvider(this) hands back the
        // same instance for this fragment after a configuration change.
        snippetViewModel = new ViewModelProvider(this).get(OoiSnippetViewModel.class);
        return snippetViewModel;
    }

    protected OoiSnippetAdapter createSnippetAdapter() {
        // An itemPadding set through the builder overrides the mode's padding as a whole; there is
        // no merging of single sides.
        int[] padding = itemPadding == null ? OoiSnippetUtils.getPaddingForMode(requireContext(), mode) : itemPadding;
        OoiSnippetAdapter adapterLocal = new OoiSnippetAdapter(
                this,
                mode,
                showSnippetCopyrights,
                showSnippetTitles,
                padding,
                actionMenus,
                showAudioGuide);

        Bundle bundle = getArguments();
        // The builder always writes KEY_MAX_VISIBLE_ITEMS, with -1 meaning no limit. Example:
        // setMaxVisibleItems(3) gives setMaxItems(3); the default -1, or no arguments at all,
        // skips the call; 0 passes the test and sets a limit of zero.
        final int maxItems = bundle == null ? -1 : getArguments().getInt(SnippetListBuilder.KEY_MAX_VISIBLE_ITEMS, -1);
        if (maxItems >= 0) {
            adapterLocal.setMaxItems(maxItems);
        }

        return adapterLocal;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        // Only mode 4 in a vertical list gets a grid; mode 4 in a horizontal list and every other
        // mode use the base class's layout manager.
        if (mode == 4 && orientation == RecyclerView.VERTICAL) {
            ViewGroup.LayoutParams params = OoiSnippetUtils.createLayoutParams(context, mode);
            int[] spacing = OoiSnippetUtils.getMarginsForMode(context, mode);
            // spacing holds start, top, end and bottom margins, so start plus end gives the
            // horizontal space around one item.
            int spacingH = spacing[0] + spacing[2];
            int widthPx = getResources().getDisplayMetrics().widthPixels;
            // Columns are the screen width less one outer margin, divided by item width plus
            // margin, rounded down. Example: width 1080 px, margins 16 and 16 so spacingH 32, item
            // width 300: (1080 - 32) / (300 + 32) = 1048 / 332 = 3.16, giving 3 columns.
            final int spanCount = (int) Math.floor((widthPx - spacingH) / (float) (params.width + spacingH));
            GridLayoutManager gridLayout = new GridLayoutManager(context, spanCount);
            // Example with 3 columns: an item takes one cell, while a position whose view type is
            // negative takes all 3, so it sits alone on its row between rows of items.
            gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return // Non-item views span the whole row
                            ((OoiSnippetAdapter) getAdapter()).getItemViewType(position) < 0 ?
                                    spanCount : 1;
                }
            });
            return gridLayout;
        } else {
            return super.createLayoutManager(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view, list and adapter here, so the adapter and list calls
        // below have to come after this line.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Implement default adapter callback
        {
            ((OoiSnippetAdapter) getAdapter()).setClickEnabled(itemsClickable);
            ((OoiSnippetAdapter) getAdapter()).setLongClickEnabled(itemsLongClickable);
            ((OoiSnippetAdapter) getAdapter()).setClickFilter(this);
            ((OoiSnippetAdapter) getAdapter()).setItemClickListener(this);
            ((OoiSnippetAdapter) getAdapter()).setDecorator(this);
            ((OoiSnippetAdapter) getAdapter()).setSelectionCallback(this);
        }
        // Ads need the vertical orientation (see shouldShowAds), and this is decided before
        // setOrientation runs at the end of this method; both read the same orientation field, so
        // they agree.
        if (shouldShowAds()) {
            ((OoiSnippetAdapter) getAdapter()).setHeaderInterval(6);
            ((OoiSnippetAdapter) getAdapter()).setFooterInterval(21);
        }
        // A list inside another scrolling parent can turn this off through the builder.
        getRecyclerView().setNestedScrollingEnabled(nestedScrollingEnabled);
        // Adjust list properties
        {
            // setPaddingRelative takes start and end, so in a right-to-left layout the first value
            // pads the right edge.
            int[] padding = recyclerViewPadding == null ?
                    OoiSnippetUtils.getMarginsForMode(requireContext(), mode) : recyclerViewPadding;
            getRecyclerView().setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);
            // Skipped for 0, which keeps the background from the layout; any other value must be a
            // colour resource id.
            if (backgroundColor != 0) {
                getRecyclerView().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor));
            }
            // Only takes effect when the list's direct parent is a FrameLayout, because
            // FrameLayout.LayoutParams with a gravity are placed there. setOrientation later
            // overwrites the height: WRAP_CONTENT for horizontal and MATCH_PARENT for vertical,
            // while the width stays WRAP_CONTENT.
            if (getArguments() != null && getArguments().getBoolean(KEY_CENTER_SMALL_LIST, false)
                    && getRecyclerView().getParent() instanceof FrameLayout) {
                getRecyclerView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            }
        }
        // Modes 7, 8 and 12 share one page indicator decoration; any other mode gets none.
        if (getMode() == 7
                || getMode() == 8
                || getMode() == 12) {
            getRecyclerView().addItemDecoration(new PageIndicatorDecoration(
                    getContext(),
                    R.color.customer_colors__group_b,
                    R.color.oa_gray_divider));
        }
        // Modes 2, 4 and 1 each add their own decoration; mode 2 chooses between checkmarks and
        // grey badges depending on whether checkmark ids were given.
        if (getMode() == 2) {
            if (checkmarkSnippetIds != null && checkmarkSnippetIds.length > 0) {
                getRecyclerView().addItemDecoration(new CheckmarkItemDecoration(requireContext(), checkmarkSnippetIds));
            } else {
                getRecyclerView().addItemDecoration(new BadgeItemDecoration(requireContext(), R.color.oa_gray_4b));
            }
        } else if (getMode() == 4) {
            // Mode 4 uses white badges instead of the grey ones of mode 2.
            getRecyclerView().addItemDecoration(new BadgeItemDecoration(requireContext(), R.color.oa_white));
            // setForceDarkAllowed exists only from Android 10 (API 29), so older versions skip
            // this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // In dark mode with no colour set by the caller, the list opts out of force dark
                // and gets a fixed grey background; a caller's backgroundColor is left as it is.
                if (LayoutBuilder.isDarkMode(requireContext()) && backgroundColor == 0) {
                    getRecyclerView().setForceDarkAllowed(false);
                    getRecyclerView().setBackgroundResource(R.color.oa_gray_27);
                }
            }
        } else if (getMode() == 1) {
            // Divider insets of 32 at the start and 16 at the end are turned into a config against
            // the current context by build.
            DividerConfig dividerConfig = DividerConfig.builder().setInset(32)
                    .setEndInset(16)
                    .build(getContext());
            DividerDecoration dividerDecoration = new DividerDecoration(dividerConfig);
            getRecyclerView().addItemDecoration(dividerDecoration);
        }
        // Update the orientation
        setOrientation(orientation);
        // Runs after setOrientation has possibly moved the list into or out of a
        // SwipeRefreshLayout; the snap helper and scroll listener attach to the RecyclerView
        // itself, so they go with it.
        setItemSnappingEnabled(itemSnappingEnabled);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persist current values
        {
            // The keys match the builder's, so onCreate reads saved state and arguments with the
            // same code; ads and small-list centring are not written because they are always read
            // from the arguments.
            outState.putInt(KEY_ORIENTATION, orientation);
            outState.putInt(KEY_MODE, mode);
            outState.putInt(KEY_BACKGROUND_COLOR, backgroundColor);
            outState.putBoolean(KEY_AUTO_HIDE_IF_EMTPY, autoHideIfEmpty);
            outState.putBoolean(KEY_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
            outState.putBoolean(KEY_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
            outState.putBoolean(KEY_ITEMS_CLICKABLE, itemsClickable);
            outState.putBoolean(KEY_ITEMS_LONG_CLICKABLE, itemsLongClickable);
            outState.putBoolean(SnippetListBuilder.KEY_SWIPE_TO_REFRESH, swipeToRefresh);
            outState.putBoolean(KEY_SHOW_SNIPPET_COPYRIGHTS, showSnippetCopyrights);
            outState.putBoolean(KEY_SHOW_SNIPPET_TITLES, showSnippetTitles);
            outState.putBoolean(KEY_SHOW_AUDIO_GUIDE, showAudioGuide);
            // Save current recycler layout state
            {
                // Captures the live layout manager state first, so the field for the current
                // orientation is current before it is written.
                saveLayoutState();
                if (horizontalLayoutState != null) {
                    outState.putParcelable(KEY_RECYCLER_VIEW_STATE_HORIZONTAL, horizontalLayoutState);
                }
                if (verticalLayoutState != null) {
                    outState.putParcelable(KEY_RECYCLER_VIEW_STATE_VERTICAL, verticalLayoutState);
                }
            }
            // Arrays are written only when set; a missing key reads back as null in onCreate,
            // which again means the mode's defaults.
            if (itemPadding != null) {
                outState.putIntArray(KEY_ITEM_PADDING, itemPadding);
            }
            if (recyclerViewPadding != null) {
                outState.putIntArray(KEY_RECYCLER_VIEW_PADDING, recyclerViewPadding);
            }
            if (actionMenus != null) {
                outState.putIntArray(KEY_ACTION_MENUS, actionMenus);
            }
            if (checkmarkSnippetIds != null) {
                outState.putStringArray(KEY_CHECKMARK_COMPLETED_ITEMS, checkmarkSnippetIds);
            }
        }
        // Called after the fragment's own keys, so the base class writes into the same bundle.
        super.onSaveInstanceState(outState);
    }

    private void saveLayoutState() {
        // Save current layout state
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            // Any orientation other than HORIZONTAL is stored as vertical; the state of the other
            // orientation keeps whatever it held before.
            Parcelable state = getRecyclerView().getLayoutManager().onSaveInstanceState();
            if (orientation == RecyclerView.HORIZONTAL) {
                horizontalLayoutState = state;
            } else {
                verticalLayoutState = state;
            }
        }
    }

    @Override
    public boolean canClick(OoiSnippet data) {
        // The flag comes first: with itemsClickable false the host filter is never asked. With the
        // flag on, the filter decides, and with no filter every item can be clicked.
        if (!itemsClickable) {
            return false;
        } else if (itemClickFilter != null) {
            return itemClickFilter.canClick(this, data);
        } else {
            return true;
        }
    }

    @Override
    public boolean canLongClick(OoiSnippet data) {
        // Same order as canClick for long clicks: the flag, then the optional host filter, else
        // true.
        if (!itemsLongClickable) {
            return false;
        } else if (itemClickFilter != null) {
            return itemClickFilter.canLongClick(this, data);
        } else {
            return true;
        }
    }

    @Override
    public void onItemClick(OoiSnippet item) {
        // Without a host listener a click does nothing here.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, item);
        }
    }

    @Override
    public void onSnippetClick(OoiSnippet item, SnippetAction action) {
        // The chosen action waits until MembershipGate reports whether there is a user; it may
        // then run later than the click.
        MembershipGate.observeHasUser(this, hasUser -> onSocialActionConfirmed(action, item, hasUser));
    }

    /**
     * Returns null as the Unit result the Kotlin callback type needs. Without a user every action
     * opens the community screen instead. Join, request and accept call the social-group
     * repository and then open the group; leave only calls the repository and stays on the list.
     */
    private Unit onSocialActionConfirmed(SnippetAction action, OoiSnippet item, Boolean hasUser) {
        if (hasUser) {
            switch (action) {
                case CHALLENGE_SIGNUP:
                    // The sign-up goes through the terms view model, whose new state may then open
                    // the terms dialog through showTermsDialog.
                    termsViewModel.signUpForChallenge(item.getId());
                    break;
                case SOCIAL_GROUP_JOIN:
                    RepositoryManager.instance(getContext()).getSocialGroups().join(item.getId());
                    NavigationHelper.showSocialGroup(this, item);
                    break;
                case SOCIAL_GROUP_LEAVE:
                    RepositoryManager.instance(getContext()).getSocialGroups().leave(item.getId());
                    break;
                case SOCIAL_GROUP_REQUEST:
                    RepositoryManager.instance(getContext()).getSocialGroups().request(item.getId());
                    NavigationHelper.showSocialGroup(this, item);
                    break;
                case SOCIAL_GROUP_ACCEPT:
                    RepositoryManager.instance(getContext()).getSocialGroups().accept(item.getId());
                    NavigationHelper.showSocialGroup(this, item);
                    break;
            }

        } else {
            NavigationHelper.showDefaultCommunity(this);
        }
        return null;
    }

    @Override
    public void onActionModeCreated(ActionMode mode) {
        // Dismissing here runs the pending snackbar's callback, so an earlier remove or restore is
        // committed before the new selection starts; the reference is kept and is dismissed again
        // or replaced by the next action.
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
        }
        if (actionModeCallback != null) {
            // The host hears about the action mode after the snackbar is gone.
            actionModeCallback.onActionModeCreated(mode);
        }
    }

    @Override
    public void onActionModeDestroyed(ActionMode mode) {
        // Forwarded only; this class keeps no state of its own for the action mode.
        if (actionModeCallback != null) {
            actionModeCallback.onActionModeDestroyed(mode);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Handle the default events unless the callback consumed them
        if (actionModeCallback == null || !actionModeCallback.onActionItemClicked(SnippetListFragment.this, mode, item)) {
            // These defaults run only when there is no callback or the callback returned false; a
            // true from the callback skips all of them.
            if (item.getItemId() == R.id.item_restore) {
                if (undoSnackbar != null) {
                    undoSnackbar.dismiss();
                    undoSnackbar = null;
                }
                View view = getView();
                if (view == null) {
                    return false;
                }
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                List<OoiSnippet> all = ((OoiSnippetAdapter) getAdapter()).getItems();

                // The list drops the selected items at once, while the data source is committed
                // only once the snackbar closes without Undo.
                all.removeAll(selection);
                ((OoiSnippetAdapter) getAdapter()).clearSelection();
                // The shortened list is handed back to the data source, so the adapter shows it
                // without reloading.
                getDataSource().setItems(all);

                // The message uses a quantity string, so the count chooses the plural form; for
                // example 3 selected items show the form for 3.
                undoSnackbar = Snackbar.make(
                        view,
                        PlaceholderBuilder.ofQuantity(getContext(), R.plurals.message_restored_entry_quantity, selection.size())
                                .getText()
                        , Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_undo, SnippetListFragment.this::onRestoreUndo)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                // Any dismissal other than pressing Undo, including timeout,
                                // swipe, a manual dismiss or a newer snackbar, commits by sending
                                // RESTORE to the data source; pressing Undo runs onRestoreUndo
                                // instead.
                                if (event != DISMISS_EVENT_ACTION) {
                                    getDataSource().performAction(PagedLiveData.PagerAction.RESTORE);
                                }
                            }
                        });
                LayoutBuilder.setSnackbarTextColors(undoSnackbar, R.color.oa_white, R.color.oa_white);
                undoSnackbar.show();
                return true;
            } else if (item.getItemId() == R.id.item_delete) {
                if (undoSnackbar != null) {
                    undoSnackbar.dismiss();
                    undoSnackbar = null;
                }
                View view = getView();
                if (view == null) {
                    return false;
                }
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                // Loops over a copy because items are removed from selection inside the loop,
                // which would break iteration over the same list.
                for (OoiSnippet item2 : new ArrayList<>(selection)) {
                    // A buddy beacon is kept out of the delete when its buddy is known and cannot
                    // be unfollowed; with a null buddy it is deleted. Example: 3 selected, one of
                    // them such a beacon, so 2 are removed and the message counts 2.
                    if (OoiExtensionsKt.isOtherOfType(item2, OtherSnippetData.Type.BUDDY_BEACON)) {
                        // The casts rely on isOtherOfType having matched the BUDDY_BEACON type
                        // just above.
                        BuddyBeaconSnippetData buddyBeaconSnippetData = (BuddyBeaconSnippetData) ((OtherSnippet) item2).getData();
                        Buddy buddy = buddyBeaconSnippetData.getBuddyBeacon().getMessage().getBuddy();
                        if (buddy != null && !buddy.canUnfollowBuddyUser()) {
                            selection.remove(item2);
                        }
                    }
                }
                List<OoiSnippet> all = ((OoiSnippetAdapter) getAdapter()).getItems();
                // The source is read from the arguments under the same key that build() writes it
                // to.
                OoiDataSource dataSource = null;
                if (getArguments() != null) {
                    dataSource = getArguments().getParcelable("ooi_data_source");
                }
                // For an OFFLINE_MAPS source OfflineUtils.mergeOfflineSnippets builds the new list
                // from the items and the selection; every other source simply loses the selected
                // items.
                if (dataSource != null
                        && dataSource.getType() == OoiDataSource.DataSourceType.OFFLINE_MAPS) {
                    all = OfflineUtils.mergeOfflineSnippets(all, selection);
                } else {
                    all.removeAll(selection);
                }
                ((OoiSnippetAdapter) getAdapter()).clearSelection();
                // As with restore, the data source gets the new list at once and the remaining
                // work waits for the snackbar.
                getDataSource().setItems(all);

                // The count is taken after the buddy beacon filter, so it matches the items
                // actually removed.
                undoSnackbar = Snackbar.make(
                        view,
                        PlaceholderBuilder.ofQuantity(getContext(), R.plurals.message_removed_entry_quantity, selection.size())
                                .getText()
                        , Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_undo, SnippetListFragment.this::onDeleteUndo)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                // Without Undo the data source's listener is cleared when the
                                // snackbar goes; Undo runs onDeleteUndo instead.
                                if (event != DISMISS_EVENT_ACTION) {
                                    getDataSource().clearListener();
                                }
                            }
                        });

                LayoutBuilder.setSnackbarTextColors(undoSnackbar, R.color.oa_white, R.color.oa_white);
                undoSnackbar.show();
                return true;
            } else if (item.getItemId() == R.id.item_bookmark) {
                // Bookmarking does not touch the undo snackbar, unlike remove and restore.
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                if (selection == null) {
                    return false;
                }
                // Only types outside the list below can be bookmarked. Example: a selection of one
                // IMAGE and one BASKET leaves nothing, so no dialog opens and the selection is
                // simply cleared.
                List<OoiSnippet> selectionCheckProtected = new ArrayList<>();
                for (OoiSnippet item2 :
                        selection) {
                    if (item2.getType() != OoiType.AVALANCHE_REPORT &&
                            item2.getType() != OoiType.BASKET &&
                            item2.getType() != OoiType.COMMENT &&
                            item2.getType() != OoiType.ORGANIZATION &&
                            item2.getType() != OoiType.USER &&
                            item2.getType() != OoiType.TASK &&
                            item2.getType() != OoiType.IMAGE &&
                            item2.getType() != OoiType.CHALLENGE &&
                            item2.getType() != OoiType.OTHER) {
                        selectionCheckProtected.add(item2);
                    }
                }

                ((OoiSnippetAdapter) getAdapter()).clearSelection();

                // The selection is cleared before the membership check, so the filtered list
                // captured by the lambda is the only record of it.
                if (!selectionCheckProtected.isEmpty()) {
                    MembershipGate.observeHasUser(this, hasUser -> onBookmarkConfirmed(selectionCheckProtected, hasUser));
                }
            } else if (item.getItemId() == R.id.item_download) {
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                if (selection == null) {
                    return false;
                }
                // Only IMAGE snippets are downloaded; other selected types are dropped without
                // notice.
                List<ImageSnippet> imageSnippets = new ArrayList<>();
                for (OoiSnippet item2 : selection) {
                    if (item2.getType() == OoiType.IMAGE) {
                        imageSnippets.add((ImageSnippet) item2);
                    }
                }
                // The dialog gets the ids of the images found, which may be none when no image was
                // selected.
                showDialog(DownloadProgressDialog.newInstance(CollectionUtils.asIdList(imageSnippets)), DownloadProgressDialog.class.getName());
                ((OoiSnippetAdapter) getAdapter()).clearSelection();
                return true;
            } else if (item.getItemId() == R.id.item_pause_watching) {
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                if (selection == null) {
                    return false;
                }
                // The ids of all selected items are stored, with no type check, in the buddy
                // beacon preferences as paused watching.
                List<String> bufferIds = CollectionUtils.asIdList(selection);
                BuddyBeaconPreferences preferences = new BuddyBeaconPreferences(requireContext());
                preferences.addPausedWatching(bufferIds);
                ((OoiSnippetAdapter) getAdapter()).clearSelection();
                return true;
            } else if (item.getItemId() == R.id.item_start_watching) {
                List<OoiSnippet> selection = ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
                if (selection == null) {
                    return false;
                }
                List<String> bufferIds = CollectionUtils.asIdList(selection);
                BuddyBeaconPreferences preferences = new BuddyBeaconPreferences(requireContext());
                // Removes the same kind of ids again, so start watching undoes pause watching for
                // those snippets.
                preferences.removePausedWatching(bufferIds);
                ((OoiSnippetAdapter) getAdapter()).clearSelection();
                return true;
            }
        }
        return false;
    }

    private void onRestoreUndo(View v) {
        // Undo for restore calls release; the snackbar callback skips its RESTORE because the
        // dismiss event is the action.
        getDataSource().release();
    }

    private void onDeleteUndo(View v) {
        // Undo for delete also calls release; clearListener in the callback is skipped for the
        // same reason.
        getDataSource().release();
    }

    private Unit onBookmarkConfirmed(List<OoiSnippet> selectionCheckProtected, Boolean hasUser) {
        if (hasUser) {
            // The dialog is tagged with the BOOKMARK action name; on success the dialog reports
            // through onBasketBookmarked, this class's BasketBookmarkListener method.
            showDialog(BasketBookmarkDialog.newInstance(CollectionUtils.asIdList(selectionCheckProtected)), OoiAction.BOOKMARK.name());
        } else {
            NavigationHelper.showDefaultCommunity(this);
        }

        return null;
    }

    @Override
    public List<Pair<View, String>> getSharedElements(Object... params) {
        // Always returns a list, empty unless a matching item view and named views are found.
        List<Pair<View, String>> shared = new ArrayList<>();
        // Expects exactly one parameter, the snippet id as a String; any other shape gives an
        // empty list.
        if (getRecyclerView() != null
                && params != null && params.length == 1 && params[0] instanceof String) {
            String id = (String) params[0];
            // -1 means the id is not in the adapter, and then there is nothing to share.
            int index = ((OoiSnippetAdapter) getAdapter()).indexOfId(id);
            if (index != -1) {
                RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
                // findViewByPosition returns null for a position that is not laid out, such as one
                // scrolled off screen, so only visible items take part in the transition.
                View teasers = layoutManager != null ? layoutManager.findViewByPosition(index) : null;
                if (teasers != null) {
                    // Each view is added only when it has a transition name, since the transition
                    // pairs views by that name.
                    View imageView = teasers.findViewById(com.zendelix.erzgebirge.R.id.image);
                    if (imageView != null) {
                        String transitionName = ViewCompat.getTransitionName(imageView);
                        if (transitionName != null) {
                            shared.add(Pair.create(imageView, transitionName));
                        }
                    }
                    // The category icon is added after the image, so when both are present the
                    // image comes first in the list.
                    View categoryIcon = teasers.findViewById(R.id.image_category);
                    if (categoryIcon != null) {
                        String transitionName = ViewCompat.getTransitionName(categoryIcon);
                        if (transitionName != null) {
                            shared.add(Pair.create(categoryIcon, transitionName));
                        }
                    }
                }
            }
        }
        return shared;
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        // Only the terms dialog is handled; buttons of other AlertDialogFragments reach this
        // method and are ignored.
        if ("terms_conditions_dialog".equals(dialog.getTag())) {
            // Only the positive button accepts; negative or neutral sends false.
            termsViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE);
        }
    }

    private void setOrientation(final int localOrientation) {
        // Values other than HORIZONTAL and VERTICAL change nothing, not even the field. It is
        // called only from onCreateView, while the list still sits directly in the container.
        if (localOrientation == RecyclerView.HORIZONTAL) {
            orientation = localOrientation;
            RecyclerView.LayoutManager layout = getRecyclerView().getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so the mode 4 grid is turned by this
            // branch as well.
            if (layout instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layout).setOrientation(RecyclerView.HORIZONTAL);
            } else if (layout instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layout).setOrientation(RecyclerView.HORIZONTAL);
            }
            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // A horizontal list is only as high as its items.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(params);
            // Remove a swipe-to-refresh wrapper around the list
            if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
                // Horizontal lists do not refresh by swiping, so a wrapper from an earlier
                // vertical set-up is taken away and the list goes back into the container.
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
                swipeRefreshLayout.removeView(recyclerView);
                getContainer().removeView(swipeRefreshLayout);
                // Index 0 puts the list back at the position the wrapper had, below any later
                // children of the container.
                getContainer().addView(recyclerView, 0, params);
            }
        } else if (localOrientation == RecyclerView.VERTICAL) {
            orientation = localOrientation;
            RecyclerView.LayoutManager layout = getRecyclerView().getLayoutManager();
            if (layout instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layout).setOrientation(RecyclerView.VERTICAL);
            } else if (layout instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layout).setOrientation(RecyclerView.VERTICAL);
            }
            // Wrap the list in a swipe-to-refresh layout
            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // A vertical list fills its parent's height, which the SwipeRefreshLayout below needs
            // to cover.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(params);
            // The wrapper is added only when swipe-to-refresh is on and the view model finds a
            // data source in the arguments; otherwise the list stays directly in the container.
            if (swipeToRefresh && getDataSource().hasDataSource(getArguments())) {
                SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
                // setDistanceToTriggerSync takes pixels, so the pull needed to refresh is 600 px
                // whatever the screen density.
                swipeRefreshLayout.setDistanceToTriggerSync(600);
                swipeRefreshLayout.setOnRefreshListener(SnippetListFragment.this::onRefresh);
                // The list has to leave the container before the wrapper can take it as its child.
                getContainer().removeView(recyclerView);
                swipeRefreshLayout.addView(recyclerView, params);
                // The wrapper takes the list's old index 0 in the container.
                getContainer().addView(swipeRefreshLayout, 0, params);
            }
        }
    }

    private void onRefresh() {
        // The spinner started by the pull is turned off in onResultReceived when the next result
        // arrives.
        getDataSource().stop();
    }

    /**
     * Needs the list to exist, so it works only between onCreateView and the view's destruction;
     * the field is updated first, so onSaveInstanceState keeps the new value.
     */
    public void setItemSnappingEnabled(boolean itemSnappingEnabled) {
        this.itemSnappingEnabled = itemSnappingEnabled;
        if (itemSnappingEnabled) {
            // The scroll listener is added together with the snap helper, so VisibleItemListener
            // is told about items only while snapping is on.
            snapHelper.attachToRecyclerView(getRecyclerView());
            getRecyclerView().addOnScrollListener(scrollListener);
        } else {
            // Passing null detaches the snap helper, and removing a listener that was never added
            // is harmless.
            snapHelper.attachToRecyclerView((RecyclerView) null);
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // The cast works for LinearLayoutManager and its GridLayoutManager subclass.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Runs only once scrolling has settled, which with snapping is after the snap has
            // finished.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                int adapterItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

                // NO_POSITION means no item is fully visible, for example one wider than the list,
                // and then no change is reported.
                if (adapterItemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // The item may be null for a position that holds no snippet, and then nothing is
                // reported.
                OoiSnippet currentItem = ((OoiSnippetAdapter) getAdapter()).getItem(adapterItemPosition);

                if (currentItem != null && visibleItemListener != null) {
                    visibleItemListener.onVisibleItemChanged(SnippetListFragment.this, currentItem, adapterItemPosition);
                }
            }
        }
    };

    /**
     * Hands the header provider to the adapter and scrolls to the top if the list was
     * at the top and the first view is a loading item.
     */
    public void submitItems(PagingAdapter.HeaderProvider<OoiSnippet> headerProvider) {
        RecyclerView view = getRecyclerView();
        // Measured before the header provider changes: false means the list was already at the
        // very top.
        boolean couldScrollTop = view.canScrollVertically(-1);
        OoiSnippetAdapter adapter = (OoiSnippetAdapter) getAdapter();
        if (adapter != null) {
            adapter.setHeaderProvider(headerProvider);
            // Jumps to the first position only if the list was at the top and position 0 now has
            // view type -4; otherwise the scroll position is left alone.
            if (!couldScrollTop
                    && adapter.getItemViewType(0) == -4) {
                view.scrollToPosition(0);
            }
        }
    }

    /**
     * Returns the currently used adapter mode.
     *
     * @return the current {@link OoiSnippetAdapter} mode
     */
    public int getMode() {
        // Always the normalized value set in onCreate.
        return mode;
    }

    public List<OoiSnippet> getSelectedItems() {
        // Reads the selection straight from the adapter, so it is current only while the adapter
        // holds one.
        return ((OoiSnippetAdapter) getAdapter()).getSelectedItems();
    }

    @Override
    public void onBasketBookmarked(BasketBookmarkDialog dialog, BasketSnippet basket, Set<String> pinnedMenuIds) {
        // The new message replaces any pending undo snackbar, and dismissing that one commits its
        // remove or restore first.
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
            undoSnackbar = null;
        }
        // Without a view nothing is shown, though the earlier snackbar has already been dismissed.
        if (getView() != null) {
            String text = PlaceholderBuilder.ofResource(requireContext(), R.string.hint_added_to)
                    .putValue(basket.getTitle()).
                    getText();
            // This snackbar has no dismiss callback, so closing it does not commit anything; its
            // action opens the basket.
            undoSnackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG)
                    .setAction(R.string.list_view, v -> openBasket(basket, v));
            LayoutBuilder.setSnackbarTextColors(undoSnackbar, R.color.oa_white, R.color.oa_white);
            undoSnackbar.show();
        }
    }

    private void openBasket(BasketSnippet basket, View view) {
        // Opens the basket's own snippet screen from this fragment.
        NavigationHelper.showSnippet(this, basket, null);
    }

    @Override
    protected boolean shouldShowAds() {
        // Example: adsEnabled true but horizontal gives false, so onCreateView sets no header or
        // footer interval.
        return adsEnabled
                && orientation == RecyclerView.VERTICAL;
    }

    public interface ItemsLoadedListener {

        /**
         * Called for each result, empty ones too, after the spinner and auto-hide have been
         * handled.
         */
        void onItemsLoaded(SnippetListFragment fragment, PagedResult<OoiSnippet> result);

    }

    public interface ItemClickListener {

        /**
         * Receives the fragment too, so one host can tell several lists apart.
         */
        void onItemClick(SnippetListFragment fragment, OoiSnippet item);

    }

    public interface ActionModeCallback {

        /**
         * Called after this fragment has dismissed any pending undo snackbar.
         */
        void onActionModeCreated(ActionMode mode);

        /**
         * @return true if this callback handled the event, false if the default handling should occur
         */
        boolean onActionItemClicked(SnippetListFragment snippetListFragment, ActionMode mode, MenuItem item);

        /**
         * Only forwarded; the fragment's own selection is cleared by the action handlers, not
         * here.
         */
        void onActionModeDestroyed(ActionMode mode);

    }

    public interface VisibleItemListener {

        /**
         * Called only while item snapping is enabled, with the first fully visible position once
         * scrolling stops.
         */
        void onVisibleItemChanged(SnippetListFragment fragment, OoiSnippet item, int position);

    }

    public interface ItemClickFilter {

        /**
         * Consulted only while itemsClickable is true.
         */
        boolean canClick(SnippetListFragment fragment, OoiSnippet data);

        /**
         * Consulted only while itemsLongClickable is true.
         */
        boolean canLongClick(SnippetListFragment fragment, OoiSnippet data);

    }

    // Builder ///////////////////////////////////////////////////////////////////

    public static class SnippetListBuilder {

        /**
         * Package-private because the fragment reads these three keys too, in onCreate,
         * createSnippetAdapter and onSaveInstanceState.
         */
        static final String KEY_SWIPE_TO_REFRESH = "swipe_to_refresh";
        static final String KEY_MAX_VISIBLE_ITEMS = "max_visible_items";
        static final String KEY_ENABLE_ADS = "enable_ads";

        private int orientation;
        /**
         * Written to the bundle as "ooi_data_source", the key the fragment's delete handling and
         * hasDataSource read.
         */
        private OoiDataSource dataSource;
        private int mode;
        private int backgroundColor;
        private boolean itemSnappingEnabled;
        private boolean nestedScrollingEnabled;
        private boolean itemsClickable;
        private boolean itemsLongClickable;
        private boolean swipeToRefresh;
        private boolean showSnippetTitles;
        private boolean showSnippetCopyrights;
        private boolean showAudioGuide;
        private int[] itemPadding;
        private int[] recyclerViewPadding;
        /**
         * Passed on under "empty_view_configuration" only; this class itself never reads it from
         * the arguments.
         */
        private EmptyViewConfiguration emptyViewConfiguration;
        private int[] actionMenus;
        private boolean adsEnabled;
        /**
         * -1 means no limit, and build() always writes the value, so the fragment can tell the
         * limit apart from a missing key.
         */
        private int maxVisibleItems;
        private boolean autoHideIfEmpty;
        private String[] checkmarkSnippetIds;
        /**
         * Left at Java's false in the default constructor.
         */
        private boolean centerSmallList;

        /**
         * These are the same defaults onCreate falls back to, except that actionMenus starts with
         * the bookmark menu here.
         */
        public SnippetListBuilder() {
            this.orientation = RecyclerView.VERTICAL;
            this.dataSource = null;
            this.mode = 2;
            this.backgroundColor = 0;
            this.itemSnappingEnabled = false;
            this.nestedScrollingEnabled = true;
            this.itemsClickable = true;
            this.itemsLongClickable = true;
            this.swipeToRefresh = true;
            this.showSnippetTitles = true;
            this.showSnippetCopyrights = true;
            this.showAudioGuide = false;
            this.itemPadding = null;
            this.recyclerViewPadding = null;
            this.emptyViewConfiguration = null;
            // New lists get the bookmark menu unless a caller clears or replaces it.
            this.actionMenus = new int[]{R.menu.bookmark_menu};
            this.adsEnabled = true;
            this.maxVisibleItems = -1;
            this.autoHideIfEmpty = false;
            this.checkmarkSnippetIds = null;
        }

        /**
         * Reads a bundle that build() wrote. Unlike the default constructor, a missing menu key
         * leaves actionMenus null, which means no menus rather than the bookmark menu.
         */
        public SnippetListBuilder(Bundle bundle) {
            this.orientation = bundle.getInt(KEY_ORIENTATION, RecyclerView.VERTICAL);
            this.dataSource = bundle.getParcelable("ooi_data_source");
            // Normalized on the way in, so a builder made from arguments always holds a normalized
            // mode.
            this.mode = OoiSnippetUtils.normalizeMode(bundle.getInt(KEY_MODE, 2));
            this.backgroundColor = bundle.getInt(KEY_BACKGROUND_COLOR, 0);
            this.itemSnappingEnabled = bundle.getBoolean(KEY_ITEM_SNAPPING_ENABLED, false);
            this.nestedScrollingEnabled = bundle.getBoolean(KEY_NESTED_SCROLLING_ENABLED, true);
            this.itemsClickable = bundle.getBoolean(KEY_ITEMS_CLICKABLE, true);
            this.itemsLongClickable = bundle.getBoolean(KEY_ITEMS_LONG_CLICKABLE, true);
            this.swipeToRefresh = bundle.getBoolean(KEY_SWIPE_TO_REFRESH, true);
            this.autoHideIfEmpty = bundle.getBoolean(KEY_AUTO_HIDE_IF_EMTPY, false);
            this.showSnippetTitles = bundle.getBoolean(KEY_SHOW_SNIPPET_TITLES, true);
            this.showSnippetCopyrights = bundle.getBoolean(KEY_SHOW_SNIPPET_COPYRIGHTS, true);
            this.itemPadding = bundle.getIntArray(KEY_ITEM_PADDING);
            this.recyclerViewPadding = bundle.getIntArray(KEY_RECYCLER_VIEW_PADDING);
            this.emptyViewConfiguration = bundle.getParcelable("empty_view_configuration");
            this.actionMenus = bundle.getIntArray(KEY_ACTION_MENUS);
            this.adsEnabled = bundle.getBoolean(SnippetListBuilder.KEY_ENABLE_ADS, true);
            this.maxVisibleItems = bundle.getInt(KEY_MAX_VISIBLE_ITEMS, -1);
            this.showAudioGuide = bundle.getBoolean(KEY_SHOW_AUDIO_GUIDE, false);
            this.checkmarkSnippetIds = bundle.getStringArray(KEY_CHECKMARK_COMPLETED_ITEMS);
            // A missing key gives false, as in the fragment.
            this.centerSmallList = bundle.getBoolean(KEY_CENTER_SMALL_LIST, false);
        }

        public SnippetListBuilder setAutoHideIfEmpty(Boolean autoHideIfEmtpy) {
            // Takes a boxed Boolean, which is unboxed on assignment.
            this.autoHideIfEmpty = autoHideIfEmtpy;
            return this;
        }

        public SnippetListBuilder setOrientation(int orientation) {
            // Any value other than RecyclerView.HORIZONTAL or VERTICAL is stored but ignored by
            // the fragment's setOrientation.
            this.orientation = orientation;
            return this;
        }

        public SnippetListBuilder setDataSource(OoiDataSource dataSource) {
            // Each data source setter replaces the one before it, so the last call wins.
            this.dataSource = dataSource;
            return this;
        }

        public SnippetListBuilder setIds(List<String> ids) {
            // Replaces any earlier data source with a list of ids.
            this.dataSource = new IdListOoiDataSource(ids);
            return this;
        }

        public SnippetListBuilder setShowSnippetTitles(boolean show) {
            // Passed to the adapter through the fragment.
            this.showSnippetTitles = show;
            return this;
        }

        public SnippetListBuilder setShowSnippetCopyrights(boolean show) {
            // Passed to the adapter through the fragment.
            this.showSnippetCopyrights = show;
            return this;
        }

        public SnippetListBuilder setIds(List<String> ids, int from) {
            OoiDataSource dataSource = new IdListOoiDataSource(ids);
            // The source is stored first and then given its start index; the same object is
            // written to the bundle later, so both orders give the same result.
            this.dataSource = dataSource;
            dataSource.setStartIndex(from);
            return this;
        }

        public SnippetListBuilder setBasketId(String defaultBasketId) {
            // Replaces any earlier source with a basket source.
            this.dataSource = new BasketSource(defaultBasketId);
            return this;
        }

        public SnippetListBuilder setBasketId(String defaultBasketId, int from) {
            OoiDataSource dataSource = new BasketSource(defaultBasketId);
            this.dataSource = dataSource;
            // from is set as the start index of the new basket source.
            dataSource.setStartIndex(from);
            return this;
        }

        public SnippetListBuilder setFilterQuery(FilterQueryX query) {
            // Replaces any earlier source with a filter source.
            this.dataSource = new FilterSource(query);
            return this;
        }

        public SnippetListBuilder setContentQuery(ContentQuery query) {
            // Replaces any earlier source with a content query source.
            this.dataSource = new ContentQuerySource(query);
            return this;
        }

        public SnippetListBuilder setRelatedQuery(RelatedQuery query) {
            // Replaces any earlier source with a related snippet source.
            this.dataSource = new RelatedSnippetSource(query);
            return this;
        }

        public SnippetListBuilder setRepositoryQuery(RepositoryQuery query) {
            // Replaces any earlier source with a repository source.
            this.dataSource = new RepositorySnippetSource(query);
            return this;
        }

        public SnippetListBuilder setRepositoryQuery(RepositoryQuery query, int from) {
            OoiDataSource dataSource = new RepositorySnippetSource(query);
            this.dataSource = dataSource;
            // from is set as the start index of the new repository source.
            dataSource.setStartIndex(from);
            return this;
        }

        public SnippetListBuilder setIncludeAttachedAndDetached(boolean includeAttachedLocalExport, boolean includeDetachedLocalExport) {
            // The two flags go unchanged to the new OfflineMapsOoiDataSource, which replaces any
            // earlier source.
            this.dataSource = new OfflineMapsOoiDataSource(includeAttachedLocalExport, includeDetachedLocalExport);
            return this;
        }

        public SnippetListBuilder setAvalancheReportQuery(AvalancheReportQuery query, int from) {
            OoiDataSource dataSource = new AvalancheReportSource(query);
            this.dataSource = dataSource;
            // from is set as the start index of the new avalanche report source.
            dataSource.setStartIndex(from);
            return this;
        }

        public SnippetListBuilder setProjectBasketsQuery(ProjectBasketsQuery query) {
            // Replaces any earlier source with a project baskets source.
            this.dataSource = new ProjectBasketsOoiDataSource(query);
            return this;
        }

        public SnippetListBuilder setImages(List<Image> images) {
            // Replaces any earlier source with one built from the given images.
            this.dataSource = new ImagesOoiDataSource(images);
            return this;
        }

        public SnippetListBuilder setMode(int mode) {
            // Stored as given; the fragment normalizes it in onCreate.
            this.mode = mode;
            return this;
        }

        public SnippetListBuilder setBackgroundColor(int backgroundColor) {
            // A colour resource id, and 0 for none.
            this.backgroundColor = backgroundColor;
            return this;
        }

        public SnippetListBuilder setItemSnappingEnabled(boolean itemSnappingEnabled) {
            // The fragment applies it at the end of onCreateView.
            this.itemSnappingEnabled = itemSnappingEnabled;
            return this;
        }

        public SnippetListBuilder setNestedScrollingEnabled(boolean nestedScrollingEnabled) {
            // Applied to the RecyclerView in onCreateView.
            this.nestedScrollingEnabled = nestedScrollingEnabled;
            return this;
        }

        public SnippetListBuilder setItemsClickableAndLongClickable(boolean clickable) {
            // One flag for both kinds of click.
            return setItemsClickable(clickable, clickable);
        }

        public SnippetListBuilder setItemsClickable(boolean clickable, boolean longClickable) {
            this.itemsClickable = clickable;
            // The fragment checks both flags before the host's ItemClickFilter is asked.
            this.itemsLongClickable = longClickable;
            return this;
        }

        public SnippetListBuilder setItemPadding(int[] itemPadding) {
            // The array is stored as given and written to the bundle as it is.
            this.itemPadding = itemPadding;
            return this;
        }

        public SnippetListBuilder setEmptyViewConfiguration(EmptyViewConfiguration emptyViewConfiguration) {
            // Only passed on to the bundle.
            this.emptyViewConfiguration = emptyViewConfiguration;
            return this;
        }

        public SnippetListBuilder setActionMenus(int... actionMenus) {
            // With no arguments the varargs give an empty array, not null, so the key is still
            // written; clearActionMenus is the way to leave it out.
            this.actionMenus = actionMenus;
            return this;
        }

        public SnippetListBuilder clearActionMenus() {
            // null drops the menu key from the bundle, and the fragment then passes null menus to
            // the adapter.
            this.actionMenus = null;
            return this;
        }

        public SnippetListBuilder setSwipeToRefresh(boolean swipeToRefresh) {
            // The fragment adds the SwipeRefreshLayout only when this is true, the list is
            // vertical and a data source is present.
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        public SnippetListBuilder setAdsEnabled(boolean adsEnabled) {
            // The fragment still shows ads only in vertical lists.
            this.adsEnabled = adsEnabled;
            return this;
        }

        public SnippetListBuilder setMaxVisibleItems(int maxVisibleItems) {
            // Any negative value means no limit; 0 gives a limit of zero.
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        public SnippetListBuilder setShowAudioGuide(boolean showAudioGuide) {
            // Passed to the adapter through the fragment.
            this.showAudioGuide = showAudioGuide;
            return this;
        }

        public SnippetListBuilder setCheckmarkSnippetIds(String[] checkmarkSnippetIds) {
            // Used only in mode 2, and only when the array is non-empty.
            this.checkmarkSnippetIds = checkmarkSnippetIds;
            return this;
        }

        // The names the callers use for the setters above.
        public SnippetListBuilder setMaxVisibleCount(int count) { return setMaxVisibleItems(count); }
        /**
         * The aliases below only forward to the setters above and add no behaviour of their own.
         */
        public SnippetListBuilder maxVisibleCount(int count) { return setMaxVisibleItems(count); }
        public SnippetListBuilder setShowCopyrights(boolean show) { return setShowSnippetCopyrights(show); }
        public SnippetListBuilder showSnippetCopyrights(boolean show) { return setShowSnippetCopyrights(show); }
        public SnippetListBuilder setShowTitles(boolean show) { return setShowSnippetTitles(show); }
        public SnippetListBuilder showSnippetTitles(boolean show) { return setShowSnippetTitles(show); }
        public SnippetListBuilder setSnippetTitlesVisible(boolean show) { return setShowSnippetTitles(show); }
        public SnippetListBuilder setShowCopyrightsAndTitles(boolean copyrights, boolean titles) { return setShowSnippetCopyrights(copyrights).setShowSnippetTitles(titles); }
        /**
         * Keeps the current click flag and changes only the long-click one.
         */
        public SnippetListBuilder setItemsLongClickable(boolean longClickable) { return setItemsClickable(itemsClickable, longClickable); }
        public SnippetListBuilder clickable(boolean clickable, boolean longClickable) { return setItemsClickable(clickable, longClickable); }
        public SnippetListBuilder clickable(boolean clickable) { return setItemsClickableAndLongClickable(clickable); }
        public SnippetListBuilder setMenuIds(int... menus) { return setActionMenus(menus); }
        public SnippetListBuilder menuIds(int[] menus) { return setActionMenus(menus); }
        public SnippetListBuilder setMenuResIds(int[] menus) { return setActionMenus(menus); }
        public SnippetListBuilder actions(int... menus) { return setActionMenus(menus); }
        public SnippetListBuilder setDataIds(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder setSnippetIds(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder ids(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder withIds(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder objectIds(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder basketId(String basketId) { return setBasketId(basketId); }
        public SnippetListBuilder dataSource(OoiDataSource dataSource) { return setDataSource(dataSource); }
        public SnippetListBuilder query(FilterQueryX query) { return setFilterQuery(query); }
        public SnippetListBuilder setQuery(FilterQueryX query) { return setFilterQuery(query); }
        public SnippetListBuilder query(ContentQuery query) { return setContentQuery(query); }
        public SnippetListBuilder setQuery(ContentQuery query) { return setContentQuery(query); }
        /**
         * Replaces any earlier source with a repository source, as setRepositoryQuery does.
         */
        public SnippetListBuilder query(RepositoryQuery query) { return setRepositoryQuery(query); }
        /** pageSize becomes the source's count, the number of snippets loaded per page. */
        public SnippetListBuilder query(RepositoryQuery query, int pageSize) { setRepositoryQuery(query); dataSource.setCount(pageSize); return this; }
        public SnippetListBuilder setQuery(RepositoryQuery query) { return setRepositoryQuery(query); }
        public SnippetListBuilder emptyView(EmptyViewConfiguration configuration) { return setEmptyViewConfiguration(configuration); }
        public SnippetListBuilder setEmptyView(EmptyViewConfiguration configuration) { return setEmptyViewConfiguration(configuration); }
        public SnippetListBuilder emptyViewConfiguration(EmptyViewConfiguration configuration) { return setEmptyViewConfiguration(configuration); }
        public SnippetListBuilder orientation(int orientation) { return setOrientation(orientation); }
        public SnippetListBuilder adsEnabled(boolean enabled) { return setAdsEnabled(enabled); }
        public SnippetListBuilder setShowAdView(boolean show) { return setAdsEnabled(show); }
        public SnippetListBuilder enableItemSnapping() { return setItemSnappingEnabled(true); }
        public SnippetListBuilder refreshEnabled(boolean enabled) { return setSwipeToRefresh(enabled); }
        public SnippetListBuilder setBackgroundColor2(int colorResId) { return setBackgroundColor(colorResId); }
        public SnippetListBuilder setBackgroundColorRes(int colorResId) { return setBackgroundColor(colorResId); }
        /**
         * Same bundle as build(); each call makes a new Bundle.
         */
        public Bundle buildArguments() { return build(); }
        public SnippetListBuilder defaultMenu() { return setActionMenus(R.menu.bookmark_menu); }
        /** The list has no toolbar of its own; its host module shows the title. */
        public SnippetListBuilder showToolbar(boolean show) { return this; }
        /**
         * Despite the name this sets an offline maps data source; it does not change any selection
         * setting.
         */
        public SnippetListBuilder selectionMode(boolean includeAttached, boolean includeDetached) { return setIncludeAttachedAndDetached(includeAttached, includeDetached); }
        public SnippetListBuilder scrollable(boolean scrollable) { return setNestedScrollingEnabled(scrollable); }
        public SnippetListBuilder autoHideIfEmpty(boolean autoHide) { return setAutoHideIfEmpty(autoHide); }
        public Bundle toBundle() { return build(); }
        public SnippetListBuilder queryFilter(List<String> ids) { return setIds(ids); }
        public SnippetListBuilder fromFilter(FilterQueryX query) { return setFilterQuery(query); }
        public SnippetListBuilder query(RelatedQuery query) { return setRelatedQuery(query); }
        public SnippetListBuilder setQuery(RelatedQuery query) { return setRelatedQuery(query); }
        public SnippetListBuilder items(List<Image> images) { return setImages(images); }
        public SnippetListBuilder viewType(int mode) { return setMode(mode); }
        /** Only mode 4 lays the list out in columns (as many as the width holds); a single column keeps the mode. */
        public SnippetListBuilder setSpanCount(int columns) { return columns > 1 ? setMode(4) : this; }
        /**
         * Forwards to setSpanCount, so only values above 1 have an effect.
         */
        public SnippetListBuilder setColumns(int columns) { return setSpanCount(columns); }
        /** Selection mode starts with a long click. */
        public SnippetListBuilder selectable(boolean selectable) { return setItemsLongClickable(selectable); }
        public SnippetListBuilder setHiddenViews(int[] menus) { return setActionMenus(menus); }
        /** A new builder already holds the defaults. */
        public SnippetListBuilder asDefault() { return this; }
        /**
         * Sets both click and long click.
         */
        public SnippetListBuilder setItemsClickable(boolean clickable) { return setItemsClickableAndLongClickable(clickable); }
        public SnippetListBuilder setBackgroundColorResId(int colorResId) { return setBackgroundColor(colorResId); }
        /** A list embedded in a card (the map's snippet pager) leaves nested scrolling to its host. */
        public SnippetListBuilder setEmbedded(boolean embedded) { return setNestedScrollingEnabled(!embedded); }
        /** A list holding OTHER snippets (buddy beacons, locations) offers no action menus: those cannot be bookmarked. */
        public SnippetListBuilder enableOtherSnippets() { return clearActionMenus(); }

        /**
         * Padding of the list itself (start, top, end, bottom); without it the mode's margins apply.
         */
        public SnippetListBuilder setPadding(int start, int top, int end, int bottom) {
            // The four values go unchanged to setPaddingRelative, so they are pixels and the start
            // and end sides follow the layout direction.
            this.recyclerViewPadding = new int[]{start, top, end, bottom};
            return this;
        }

        /** The list padding as an array (start, top, end, bottom), null for the mode's margins. */
        public SnippetListBuilder setRecyclerViewPadding(int[] padding) {
            // An array of fewer than four values would fail when the fragment reads index 3.
            this.recyclerViewPadding = padding;
            return this;
        }

        /**
         * A horizontal list with fewer items than the screen holds is centred.
         */
        public SnippetListBuilder setCenterSmallList(boolean centerSmallList) {
            // The fragment reads this from its arguments in onCreateView for either orientation,
            // and it only has an effect when the list's parent is a FrameLayout.
            this.centerSmallList = centerSmallList;
            return this;
        }

        public Bundle build() {
            // Scalar options are always written; arrays and parcelables only when non-null, so a
            // missing key makes the fragment fall back to its defaults.
            Bundle bundle = new Bundle();

            bundle.putInt(KEY_ORIENTATION, orientation);

            if (dataSource != null) {
                // The fragment reads this key again when deleting and when deciding about
                // swipe-to-refresh.
                bundle.putParcelable("ooi_data_source", dataSource);
            }

            bundle.putInt(KEY_MODE, mode);
            bundle.putBoolean(KEY_AUTO_HIDE_IF_EMTPY, autoHideIfEmpty);
            bundle.putInt(KEY_BACKGROUND_COLOR, backgroundColor);
            bundle.putBoolean(KEY_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
            bundle.putBoolean(KEY_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
            bundle.putBoolean(KEY_ITEMS_CLICKABLE, itemsClickable);
            bundle.putBoolean(KEY_ITEMS_LONG_CLICKABLE, itemsLongClickable);
            bundle.putBoolean(KEY_SWIPE_TO_REFRESH, swipeToRefresh);
            bundle.putBoolean(KEY_SHOW_SNIPPET_COPYRIGHTS, showSnippetCopyrights);
            bundle.putBoolean(KEY_SHOW_SNIPPET_TITLES, showSnippetTitles);
            bundle.putBoolean(KEY_ENABLE_ADS, adsEnabled);
            // Written even when -1, which the fragment reads as no limit.
            bundle.putInt(KEY_MAX_VISIBLE_ITEMS, maxVisibleItems);
            bundle.putBoolean(KEY_SHOW_AUDIO_GUIDE, showAudioGuide);
            // The fragment reads this only from its arguments; it is not part of saved state.
            bundle.putBoolean(KEY_CENTER_SMALL_LIST, centerSmallList);

            if (itemPadding != null) {
                bundle.putIntArray(KEY_ITEM_PADDING, itemPadding);
            }
            if (recyclerViewPadding != null) {
                bundle.putIntArray(KEY_RECYCLER_VIEW_PADDING, recyclerViewPadding);
            }
            if (emptyViewConfiguration != null) {
                bundle.putParcelable("empty_view_configuration", emptyViewConfiguration);
            }
            if (actionMenus != null) {
                // A null menu array leaves the key out, so the fragment gets null; an empty array
                // is still written.
                bundle.putIntArray(KEY_ACTION_MENUS, actionMenus);
            }
            if (checkmarkSnippetIds != null) {
                bundle.putStringArray(KEY_CHECKMARK_COMPLETED_ITEMS, checkmarkSnippetIds);
            }

            return bundle;
        }

        public SnippetListFragment createFragment() {
            SnippetListFragment sf = new SnippetListFragment();
            // Each call builds a new Bundle and a new fragment, so the builder can be reused for
            // several lists.
            sf.setArguments(build());
            return sf;
        }

        public OoiDataSource getDataSource() {
            // The source as currently set, or null when no source setter has been called.
            return dataSource;
        }

        public int[] getActionMenus() {
            // null after clearActionMenus or when built from a bundle without menus.
            return actionMenus;
        }

        public int[] getRecyclerViewPadding() {
            // null when the mode's margins will be used.
            return recyclerViewPadding;
        }

        public int getOrientation() {
            // The raw stored value, not checked against RecyclerView's constants.
            return orientation;
        }

        public boolean isItemsClickable() {
            // The click flag as stored, before any host filter.
            return itemsClickable;
        }

        public boolean isItemsLongClickable() {
            // The long-click flag as stored, before any host filter.
            return itemsLongClickable;
        }

        public String[] getCheckmarkSnippetIds() {
            // null unless set or read from a bundle that held the key.
            return checkmarkSnippetIds;
        }
    }

    // Enums //////////////////////////////////////////////////////////////////


    public enum SnippetAction {
        /**
         * Every constant is handled in onSocialActionConfirmed's switch; a new one would do
         * nothing there until a case is added.
         */
        CHALLENGE_SIGNUP,
        SOCIAL_GROUP_JOIN,
        SOCIAL_GROUP_LEAVE,
        SOCIAL_GROUP_REQUEST,
        SOCIAL_GROUP_ACCEPT
    }
}

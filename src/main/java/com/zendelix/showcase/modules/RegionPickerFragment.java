/*
 * Hosts a search bar and a suggestion list as child fragments and turns the user's pick into a
 * callback to OnSuggestionListener. onCreateView creates both children the first time, taking the
 * base query, hint and flags from the arguments; after recreation it finds the existing children
 * again by tag. Text typed into the search bar becomes the suggest fragment's query. An OOI,
 * location or coordinate pick clears the search text and is forwarded to the listener, while a
 * search suggestion is submitted back into the search bar as a query. Picking manual coordinate
 * entry checks the user's membership before the coordinates screen can open.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall;
import com.zendelix.showcase.search.SearchFragment;
import com.zendelix.showcase.search.SuggestFragment;

import kotlin.Unit;

/**
 * Use {@link #newInstance(SuggestQuery, String, boolean)} to get an
 * instance of this class.
 */
public class RegionPickerFragment extends ModuleFragment implements
    SearchFragment.SearchFragmentListener, SuggestFragment.SuggestListener {

  /**
   * Never assigned in this class. Each pick that uses it checks for null, so without a listener
   * the pick only clears the search text.
   */
  @BaseFragment.HostScope
  private OnSuggestionListener listener;

  /**
   * Reassigned in every onCreateView, either from new instances or from the child fragment manager
   * by tag.
   */
  private SuggestFragment suggestFragment;
  private SearchFragment searchFragment;

  public interface OnSuggestionListener {

    /**
     * Called when the user selects an OOI suggestion.
     */
    void onOoiSuggestionSelected(RegionPickerFragment fragment, OoiSuggestion ooiSuggestion);

    /**
     * Called when the user selects a location suggestion.
     */
    void onLocationSuggestionSelected(RegionPickerFragment fragment, LocationSuggestion locationSuggestion);

    /**
     * Called when the user selects a coordinate suggestion.
     */
    void onCoordinateSuggestionSelected(RegionPickerFragment fragment, CoordinateSuggestion coordinateSuggestion);

  }

  /**
   * The keys written here must match those read in onCreateView. The query is stored through
   * BundleUtils, the rest as plain bundle entries.
   */
  public static RegionPickerFragment newInstance(SuggestQuery baseQuery, String searchHint, boolean onlyShowTypeAhead, boolean showUserLocationSuggestion) {
    Bundle args = new Bundle();
    BundleUtils.put(args, "base_query", baseQuery);
    args.putString("hint", searchHint);
    args.putBoolean("only_show_type_ahead_suggestions", onlyShowTypeAhead);
    args.putBoolean("show_user_location_suggestion", showUserLocationSuggestion);

    RegionPickerFragment fragment = new RegionPickerFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * @param baseQuery           is the search filter which is used for automatic suggestions as a base query (f.e. to set a activity type)
   * @param searchHint          is the hint shown in the search view
   * @param onlyShowTypeAhead   only show type ahead suggestions
   */
  public static RegionPickerFragment newInstance(SuggestQuery baseQuery, String searchHint, boolean onlyShowTypeAhead) {
    // Defaults to not offering the user's own location as a suggestion.
    return newInstance(baseQuery, searchHint, onlyShowTypeAhead, false);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_region_picker_module, inflater, container);

    FragmentManager fm = getChildFragmentManager();
    // Looking up by tag first lets a recreated fragment reuse the children the manager restored
    // instead of adding duplicates.
    searchFragment = (SearchFragment) fm.findFragmentByTag("search_fragment");

    // New children are created only when no search fragment exists, arguments are set and
    // isFragmentSafe passes. In any other case the suggest fragment is looked up by its tag.
    if (searchFragment == null && getArguments() != null && FragmentExtensionsKt.isFragmentSafe(this)) {

      SuggestQuery baseQuery = BundleUtils.getSuggestQuery(getArguments(), "base_query");

      // Without a stored query, suggestions fall back to the region type only.
      if (baseQuery == null) {
        baseQuery = SuggestQuery.builder()
            .type(Suggestion.Type.REGION)
            .build();
      }

      // The third argument is true only when this module is not a bottom bar item.
      searchFragment = SearchFragment.newInstance(
          getArguments().getString("hint", getString(R.string.search_placeholder)),
          null, !isBottomBarItem(),
          false,
          false);

      suggestFragment = SuggestFragment.newInstance(baseQuery,
          false,
          getArguments().getBoolean("only_show_type_ahead_suggestions", false),
          getArguments().getBoolean("show_user_location_suggestion", false));

      // commitAllowingStateLoss lets the transaction run even after state was saved, at the cost
      // of losing it if that saved state is later restored.
      fm.beginTransaction().replace(R.id.fragment_container_app_bar, searchFragment, "search_fragment")
          .replace(R.id.fragment_container, suggestFragment, "suggest_fragment")
          .commitAllowingStateLoss();
    } else {
      suggestFragment = (SuggestFragment) fm.findFragmentByTag("suggest_fragment");
    }

    View view = layoutHolder.getView();
    markInsetsApplied(view);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Resets the search bar every time the fragment is started.
    searchFragment.resetSearchBar();
  }

  @Override
  public void onSearchStateChanged(SearchFragment sender, SearchFragment.SearchEvent event) {
    // Both CLOSE and MENU close this picker; all other events are ignored.
    switch (event) {
      case CLOSE:
      case MENU:
        close();
        break;
    }
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    return NavigationHelper.handleMenuItem(this, item);
  }

  @Override
  public void onSearchQueryChanged(SearchFragment sender, String searchTerm) {
    suggestFragment.setQuery(searchTerm);
  }

  @Override
  public void onCoordinateSuggestionPicked(SuggestFragment sender, CoordinateSuggestion coordinateSuggestion) {
    searchFragment.clearSearchText();
    if (listener != null) {
      listener.onCoordinateSuggestionSelected(this, coordinateSuggestion);
    }
  }

  @Override
  public void onLocationSuggestionPicked(SuggestFragment sender, LocationSuggestion locationSuggestion) {
    searchFragment.clearSearchText();
    if (listener != null) {
      listener.onLocationSuggestionSelected(this, locationSuggestion);
    }
  }

  @Override
  public void onSearchSuggestionPicked(SuggestFragment sender, SearchSuggestion searchSuggestion) {
    // Not forwarded to the listener: the suggestion's title is submitted into the search bar as a
    // new query.
    searchFragment.onQuerySubmitted(searchSuggestion.getTitle());
  }

  @Override
  public void onOoiSuggestionPicked(SuggestFragment sender, OoiSuggestion ooiSuggestion) {
    searchFragment.clearSearchText();
    if (listener != null) {
      listener.onOoiSuggestionSelected(this, ooiSuggestion);
    }
  }

  @Override
  public void onEnterCoordinatesSuggestionPicked(SuggestFragment sender, EnterCoordinatesSuggestion suggestion) {
    // observeUser receives the suggest fragment together with a callback that hands the user to
    // handleUser.
    MembershipGate.observeUser(sender, user -> handleUser(sender, user));
  }

  /**
   * Has three outcomes. With no user, the default community screen opens. A pro member gets the
   * coordinates screen at the last known location. Anyone else sees the paywall dialog, and the
   * search text is kept. The method returns null for the Kotlin Unit callback.
   */
  private Unit handleUser(SuggestFragment sender, User user) {
    hideKeyboard();

    if (user == null) {
      searchFragment.clearSearchText();
      NavigationHelper.showDefaultCommunity(sender);
    } else if (user.getMembership() != null && user.getMembership().isProUser()) {
      searchFragment.clearSearchText();
      getHostCallbacks().openFragment(CoordinatesFragment.newInstance(CoordinatesFragment.ActionType.TOUR_PLANNER_SEGMENT,
          LocationProvider.getLastKnownLocation(requireContext())), null);
    } else {
      showDialog((BaseDialogFragment) CoordinatesPaywall.getInstance(), (String) null);
    }

    return null;
  }

  @Override
  public void onLoadingChanged(SuggestFragment sender, boolean isLoading) {
    // Progress shows only while loading and while the suggest fragment is not hidden, so a hidden
    // list never leaves the indicator on.
    searchFragment.setProgressVisible(isLoading && !sender.isHidden());
  }

}

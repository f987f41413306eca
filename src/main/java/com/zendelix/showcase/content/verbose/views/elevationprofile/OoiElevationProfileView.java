/*
 * Shows the elevation profile of a tour or track as a collapsible sliding drawer, with a header of
 * distance, duration, ascent and descent, and reports profile touches to listeners that place a
 * marker on the map. The profile layout is always the first page of a pager, and callers can add
 * more pages beside it; each add or remove rebuilds the adapter and then updatePagerState adjusts
 * dots, margin and drawer height. Detailed objects reach the view through load, which passes it to
 * the object's apply; only the Tour and Track handlers do anything. When a GeoJSON template is
 * set, it takes the place of the object's own profile data, and update feeds route progress into
 * it.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.format.DurationFormatter;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.ElevationFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SlidingDrawer;
import com.zendelix.navigation.RouteCourse;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.views.ActionHandlerAware;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.views.LockableViewPager;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.icon.MarkerFactory;
import com.zendelix.showcase.routecourse.RouteCourseView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical LinearLayout that stays GONE until a Tour or Track is handled. Drawer, pager and
 * profile events go out to the registered ProfileListener instances, and null entries are skipped
 * in every dispatch loop.
 */
public class OoiElevationProfileView
    extends LinearLayout
    implements OoiDetailedAction, ActionHandlerAware, RouteCourseView
{

  private ViewGroup headerLayout;
  private TextView clockText;
  private TextView descentText;
  private TextView ascentText;
  private TextView distanceText;
  private SlidingDrawer drawer;
  private RelativeLayout handler;
  private LockableViewPager viewPager;
  private TabLayout pagerDots;
  private View pagerDotsDivider;
  private ElevationProfileView elevationProfileView;
  private DistanceFormatter distanceFormatter;
  private ElevationFormatter elevationFormatter;
  private DurationFormatter durationFormatter;
  /**
   * Read only by updateMetrics, so changing it affects the clock text only from the next metrics
   * update.
   */
  private boolean timeSecondsEnabled;
  private ImageView clockImage;

  /**
   * Callbacks fire from the drawer open and close handlers, from profile touches, from pager
   * scroll-state changes and from detaching from the window.
   */
  public interface ProfileListener
  {
    /**
     * The drawer was opened
     */
    void onOpened();

    /**
     * User selected a point in the profile
     */
    void onPointSelected(ApiLocation location, String text, boolean showPopup);

    /**
     * The drawer was closed
     */
    void onClosed();

    /**
     * The profile is no longer shown
     */
    void onDetached();
  }

  /**
   * Kept in insertion order; addListener ignores a listener that is already present.
   */
  private List<ProfileListener> listeners;

  private ViewListPagerAdapter pageAdapter;
  /**
   * Despite its name this is the layout that hosts the profile view, and it is the page that
   * isCurrentPageShown looks for in the adapter.
   */
  private ElevationProfileLayout mapElevationListener;

  /**
   * A pager adapter over a fixed list of views, where each view is its own page key. It is never
   * edited in place: addPage and removePage build a new instance from an edited list.
   */
  private static class ViewListPagerAdapter
      extends PagerAdapter
  {

    private final List<View> views;

    private ViewListPagerAdapter(List<View> views)
    {
      // A pager needs at least one page, so removing the only remaining page through removePage
      // ends here with IllegalArgumentException.
      if (views == null || views.isEmpty()) {
        throw new IllegalArgumentException("You must not pass an empty list of views");
      }

      // The stored list is what getCount and instantiateItem read, so the page order is fixed for
      // the life of this adapter.
      this.views = CollectionUtils.safeCopy(views);
    }

    /**
     * addPage and removePage change the list returned here and then pass it to a new adapter,
     * rather than changing this one.
     */
    public List<View> getViews()
    {
      return CollectionUtils.safeCopy(views);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
      // The same View instances survive when the adapter is rebuilt, so a page may still be a
      // child of the pager or some other parent when it is instantiated again.
      View view = views.get(position);

      // Detach the view if it is attached. That way it can be reattached.
      if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }

      collection.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // Pairs with instantiateItem: the object returned there is the view itself, so it can be
      // removed directly.
      container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
      return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // Identity works because instantiateItem returns the page view as its key.
      return view == object;
    }
  }

  /**
   * Returns a listener that mirrors profile touches as a map marker in the given fragment.
   */
  public static ProfileListener createListener(ModuleFragment moduleFragment)
  {
    return new MapElevationListener(moduleFragment);
  }

  /**
   * Keeps one marker on the map under the key "elevation_profile_marker"; showMarker and
   * removeMarker both use that key, so there is never more than one profile marker for the
   * fragment.
   */
  public static class MapElevationListener
      implements ProfileListener
  {

    private final ModuleFragment owner;

    public MapElevationListener(ModuleFragment fragment)
    {
      this.owner = fragment;
    }

    @Override
    public void onOpened()
    {
      if (owner != null && owner.getNavigationHost() != null) {
        owner.getNavigationHost().updateLayout();
      }
    }

    @Override
    public void onClosed()
    {
      // Closing the drawer removes the marker first, and then the navigation host lays itself out
      // again for the smaller drawer.
      onDetached();

      if (owner != null && owner.getNavigationHost() != null) {
        owner.getNavigationHost().updateLayout();
      }
    }


    @Override
    public void onPointSelected(final ApiLocation location, final String text, boolean pageShown)
    {
      // When the profile page is not the visible pager page, any marker left on the map is removed
      // instead of being moved.
      if (!pageShown) {
        onDetached();

        return;
      }

      if (owner != null) {
        owner.runOnMap(mapInteract -> updateMarker(location, text, mapInteract));
      }
    }

    private void updateMarker(final ApiLocation location, final String text, final MapBoxFragment.MapInteraction mapInteract)
    {
      showMarker(mapInteract, location, text);
    }

    @Override
    public void onDetached()
    {
      if (owner != null) {
        owner.runOnMap(mapInteract -> removeMarker(mapInteract));
      }
    }

    private static void removeMarker(MapBoxFragment.MapInteraction mapInteract)
    {
      mapInteract.removeMarker("elevation_profile_marker");
    }

    private void showMarker(MapBoxFragment.MapInteraction mapInteract, ApiLocation location, String text)
    {
      Marker m = mapInteract.getMarker("elevation_profile_marker");
      // A marker that already exists is moved and its snippet updated, which avoids adding a
      // second marker under the same key.
      if (m != null) // We already have a marker to show
      {
        m.setSnippet(text);
        m.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
      } else if (null != owner) // Show an entirely new marker
      {
        Context context = owner.getContext();
        // Without a context the default marker bitmap cannot be built, so no marker is added in
        // that case.
        if (null != context) {
          MarkerOptions markerOptions = new MarkerOptions() //
                                         .snippet(text).position(new LatLng(location.getLatitude(), location.getLongitude())) //
                                         .icon(IconFactory.getInstance(context).fromBitmap(MarkerFactory.createDefaultMarker(context)));
          mapInteract.addMarker("elevation_profile_marker", markerOptions);
        }
      }
    }
  }

  private GeoJsonFeatureCollection template;

  public OoiElevationProfileView(Context context)
  {
    super(context);
    initView(context, null);
  }

  public OoiElevationProfileView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initView(context, attrs);
  }

  private void initView(final Context context, AttributeSet attrs)
  {
    // The list must exist before any callback below can fire, because every dispatch loop goes
    // over it.
    listeners = new ArrayList<>();

    final FormatterFactory formatterFactory = FormatterFactory.fromContext(context);
    distanceFormatter = formatterFactory.createDistanceFormatter();
    elevationFormatter = formatterFactory.createElevationFormatter();
    durationFormatter = formatterFactory.createDurationFormatter();
    timeSecondsEnabled = false;

    // Inflating the layout into this view must come before any findViewById call below.
    inflate(context, R.layout.ooi_details_module_elevation_profile_view, this);

    setOrientation(LinearLayout.VERTICAL);
    // Header changes and drawer size changes then animate instead of jumping.
    setLayoutTransition(new LayoutTransition());

    headerLayout = findViewById(R.id.elevation_profile_header_layout);
    headerLayout.setOnClickListener(this::onHeaderClicked);

    clockText = findViewById(R.id.elevation_clock_text);
    descentText = findViewById(R.id.elevation_descent_text);
    ascentText = findViewById(R.id.elevation_ascent_text);
    distanceText = findViewById(R.id.elevation_distance_text);

    drawer = findViewById(R.id.elevation_profile_sliding_drawer);
    handler = findViewById(R.id.elevation_profile_handler);
    clockImage = findViewById(R.id.elevation_clock_image);

    // A header click toggles the drawer with animation; the toggle arrow turns from the drawer
    // open and close callbacks.
    headerLayout.setOnClickListener(this::onToggleClicked);

    drawer.setOnDrawerOpenListener(this::onDrawerOpened);
    drawer.setOnDrawerCloseListener(this::onDrawerClosed);

    // Width changes of the drawer need a new profile layout, see onDrawerLayoutChanged.
    drawer.addOnLayoutChangeListener(this::onDrawerLayoutChanged);

    toggleImage = findViewById(R.id.elevation_profile_image_toggle);

    viewPager = findViewById(R.id.view_pager);
    // Keeps up to two pages on each side of the current one alive, so added pages are not rebuilt
    // on every swipe.
    viewPager.setOffscreenPageLimit(2);

    mapElevationListener = new ElevationProfileLayout(getContext());
    elevationProfileView = mapElevationListener.getElevationProfileView();
    elevationProfileView.setWithWayInfo(true);
    elevationProfileView.setWithPois(true);
    elevationProfileView.setWithWaypoints(true);
    elevationProfileView.addListener(new ElevationProfileView.ElevationProfileListener()
    {
      @Override
      public void onDragStart()
      {
        // While the user drags along the profile, both the drawer and the pager are locked, so the
        // same gesture cannot close the drawer or swipe to another page; onDragEnd releases both.
        drawer.lock();
        viewPager.setLocked(true);
      }

      @Override
      public void onDragEnd()
      {
        drawer.unlock();
        viewPager.setLocked(false);
      }

      @Override
      public void onLocationSelected(ApiLocation location, String text)
      {
        // The listener is told whether the profile page is the visible one; MapElevationListener
        // uses this to move the marker or to remove it.
        boolean withPopup = isCurrentPageShown();

        for (ProfileListener listener : listeners) {
          if (listener != null) {
            listener.onPointSelected(location, text, withPopup);
          }
        }
      }
    });

    elevationProfileView.addOnLayoutChangeListener(this::onElevationLayoutChanged);

    // The pager starts with the profile layout as its only page, so isCurrentPageShown holds and
    // the dots stay hidden until addPage is called.
    pageAdapter = new ViewListPagerAdapter(CollectionUtils.wrap(mapElevationListener));
    viewPager.setAdapter(pageAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state) // NOPMD
      {
        // Whenever a swipe starts or settles away from the profile page, listeners are told that
        // the profile is no longer shown, which takes the map marker away.
        if (!isCurrentPageShown()) {
          for (ProfileListener listener : listeners) {
            if (listener != null) {
              listener.onDetached();
            }
          }
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) // NOPMD
      {
      }

      @Override
      public void onPageSelected(int i) // NOPMD
      {
      }
    });

    pagerDots = findViewById(R.id.elevation_profile_pager_dots);
    pagerDotsDivider = findViewById(R.id.elevation_profile_pager_dots_divider);
    // With autoRefresh on, the dots follow the adapters that addPage and removePage set on the
    // pager later.
    pagerDots.setupWithViewPager(viewPager, true);

    updatePagerState();

    // In the layout editor the view stays visible for preview; at runtime handle(Tour) or
    // handle(Track) makes it VISIBLE.
    if (!isInEditMode()) {
      setVisibility(GONE);
    }
  }

  // event handler

  private void onHeaderClicked(View v) {
    rotateToggle();
  }

  private void onToggleClicked(View v)
  {
    toggleDrawer(true);
  }

  private void onDrawerOpened()
  {
    // rotateToggle turns the arrow by 180 degrees on each call, so opening and closing flip it
    // back and forth.
    rotateToggle();

    for (ProfileListener listener : listeners) {
      if (listener != null) {
        listener.onOpened();
      }
    }
  }

  private void onDrawerClosed()
  {
    rotateToggle();
    // Clearing the touch point when the drawer closes means no stale selection is still shown on
    // the next open.
    elevationProfileView.clearTouchPoint();

    for (ProfileListener listener : listeners) {
      if (listener != null) {
        listener.onClosed();
      }
    }
  }

  private void onDrawerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
    // Only a width change matters: the width is right minus left, so a drawer that just slides in
    // height does not force a new profile layout.
    if (Math.abs(left - right) != Math.abs(oldLeft - oldRight)) {
      elevationProfileView.requestLayout();
    }
  }

  private void onElevationLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
    // The profile's size changed, so the drawer is redrawn to match the new content.
    drawer.invalidate();
  }

  // end event handler

  @Override
  protected void onDetachedFromWindow()
  {
    // Listeners hear about this before the view leaves the window, so their map markers are taken
    // away as well.
    for (ProfileListener listener : listeners) {
      if (listener != null) {
        listener.onDetached();
      }
    }

    super.onDetachedFromWindow();
  }

  /**
   * With one page, the profile is the only page there is. With several pages, the current pager
   * index is compared with the profile layout's position in the adapter.
   */
  private boolean isCurrentPageShown()
  {
    // Note: if there's only one page, it's always shown
    return pageAdapter.getCount() == 1
        || viewPager.getCurrentItem() == pageAdapter.getViews().indexOf(mapElevationListener);
  }

  /**
   * Pois showing in the elevation profile.
   *
   * @param pois the list of pois
   */
  public void setPois(List<OoiSnippet> pois)
  {
    elevationProfileView.setPois(pois);
  }

  public void setWaypoints(List<Waypoint> waypoints)
  {
    elevationProfileView.setWaypoints(waypoints);
  }

  public int getCurrentPageIndex()
  {
    return viewPager.getCurrentItem();
  }

  public void setPageIndex(int index)
  {
    viewPager.setCurrentItem(index);
  }

  public boolean hasPage(View view)
  {
    return pageAdapter.getViews().contains(view);
  }

  public boolean addPage(int index, View view)
  {
    // The same view is never added twice; false tells the caller that nothing changed.
    if (hasPage(view)) {
      return false;
    }

    List<View> currentViews = pageAdapter.getViews();

    // The index is clamped into the list: for example -3 becomes 0, and 10 with one existing page
    // becomes 1, which appends.
    index = Math.max(0, index);
    index = Math.min(index, currentViews.size());

    currentViews.add(index, view);

    // When there's more than one page, the swipe-ability of the elevation profile
    // has to be the dots only, so that the user can still swipe between the pages
    elevationProfileView.setInteractionMode(
        currentViews.size() == 1
            ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE
            : ElevationProfileView.InteractionMode.TOUCH_DOT);

    elevationProfileView.setWithWayInfo(true);

    // Setting a new adapter is how the pager takes up the changed page list; updatePagerState then
    // matches dots, margin and drawer height to the new count.
    pageAdapter = new ViewListPagerAdapter(currentViews);
    viewPager.setAdapter(pageAdapter);

    updatePagerState();

    return true;
  }

  public boolean removePage(View view)
  {
    List<View> currentViews = pageAdapter.getViews();

    // Nothing is rebuilt when the view was not a page, and false is returned.
    boolean result = currentViews.remove(view);
    if (result) {
      // When there's more than one page, the swipe-ability of the elevation profile
      // has to be the dots only, so that the user can still swipe between the pages
      elevationProfileView.setInteractionMode(
          currentViews.size() == 1
              ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE
              : ElevationProfileView.InteractionMode.TOUCH_DOT);

      pageAdapter = new ViewListPagerAdapter(currentViews);
      viewPager.setAdapter(pageAdapter);

      updatePagerState();
    }

    return result;
  }

  @Override
  public void setPadding(final int left, final int top, final int right, final int bottom)
  {
    // The padding goes to the header, to the profile layout and to every page instead of to this
    // container, because super.setPadding is never called.
    headerLayout.setPadding(left, top, right, bottom);
    mapElevationListener.setPadding(left, top, right, bottom);

    for (View child : pageAdapter.getViews()) {
      child.setPadding(left, top, right, bottom);
    }
  }

  private void updatePagerState()
  {
    // Dots and divider show only when there are two or more pages.
    boolean showPages = pageAdapter.getViews().size() > 1;
    int pagerVisibility = showPages ? VISIBLE : GONE;

    if (pagerVisibility != pagerDots.getVisibility()) {
      pagerDots.setVisibility(pagerVisibility);
    }
    if (pagerVisibility != pagerDotsDivider.getVisibility()) {
      pagerDotsDivider.setVisibility(pagerVisibility);
    }

    MarginLayoutParams vpParams = (MarginLayoutParams) viewPager.getLayoutParams();

    int margin = vpParams.bottomMargin;
    // With dots shown, the pager keeps 25dp at the bottom for them; otherwise it keeps 1dp.
    int newMargin = DisplayUtils.dpToPixelSize(getContext(), showPages ? 25f : 1f);

    // Layout params are set again only on a change, since setting them requests a new layout.
    if (margin != newMargin) {
      vpParams.bottomMargin = newMargin;
      viewPager.setLayoutParams(vpParams);
    }

    int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    // The drawer's expanded offset is the screen height minus 280dp with dots or 260dp without.
    // For example, on a 1920 px tall screen at density 3 with dots, it is 1920 - 840 = 1080 px.
    int maxHeight = screenHeight - DisplayUtils.dpToPixelSize(getContext(), showPages ? 280f : 260f);

    if (drawer.getExpandedOffset() != maxHeight) {
      drawer.setExpandedOffset(maxHeight);
      drawer.refresh();
    }
  }

  private ImageView toggleImage;

  private void rotateToggle()
  {
    toggleImage.animate().rotationBy(180f);
  }

  public int getHeaderHeight()
  {
    // Before the first measure pass the header reports 0, so a 22dp default is used; at density 2
    // that is 44 px.
    int headerHeight = 0;
    if (headerLayout != null) {
      headerHeight = headerLayout.getMeasuredHeight();
    }
    if (headerHeight == 0) {
      headerHeight = defaultHeaderHeight(getContext());
    }
    return headerHeight;
  }

  public static int defaultHeaderHeight(final Context context)
  {
    return context != null ? DisplayUtils.dpToPixelSize(context, 22f) : 0;
  }

  public int getDrawerHeight()
  {
    // Counts only while the view is visible and the drawer is open; otherwise the drawer takes no
    // space and 0 is returned.
    if (getVisibility() == VISIBLE && isDrawerOpen() && viewPager != null) {
      return viewPager.getMeasuredHeight();
    }
    return 0;
  }

  public int getHandlerHeight()
  {
    if (handler != null) {
      return handler.getMeasuredHeight();
    }

    return 0;
  }

  public int getPagerHeight()
  {
    if (pagerDots != null) {
      return pagerDots.getMeasuredHeight();
    }

    return 0;
  }

  public void setTemplate(GeoJsonFeatureCollection template)
  {
    // A template replaces the object's own profile data: handle(Tour) and handle(Track) skip
    // setData while one is set. Clearing it resets the user distance to NaN.
    this.template = template;
    if (this.template != null) {
      elevationProfileView.setGeoJson(this.template, null);
    } else {
      elevationProfileView.setUserDistance(Double.NaN);
    }
  }

  public GeoJsonFeatureCollection getTemplate()
  {
    return template;
  }

  public void setDistanceRange(double distanceFrom, double distanceTo)
  {
    // Range ends are fractions of the route. Only 0 <= from < to <= 1 is applied, so (0.2, 0.6) is
    // applied while (0.5, 0.5) or (0.0, 1.2) leave the selection as it was.
    if (Double.isNaN(distanceFrom) || Double.isNaN(distanceTo)) {
      return;
    }
    if (distanceFrom < 1.0 && distanceTo <= 1.0
        && distanceFrom >= 0.0 && distanceTo > 0.0 && distanceTo > distanceFrom) {
      elevationProfileView.setSelectionRange(distanceFrom, distanceTo);
    }
  }

  @Override
  public void load(OAX oax,
                   GlideRequests glide,
                   FormatterFactory formatterFactory,
                   OoiDetailed ooi)
  {
    // The object is given this view as its OoiDetailedAction; of the handle overloads below, only
    // Tour and Track have any effect.
    ooi.apply(this);
  }

  @Override
  public void setActionHandler(DetailedCallback detailedCallback)
  {
  }

  public void setSimplificationEnabled(boolean simplificationEnabled)
  {
    elevationProfileView.setSimplificationEnabled(simplificationEnabled);
  }

  public void setTimeFormatWithSecondsEnabled(boolean timeFormatWithSecondsEnabled)
  {
    this.timeSecondsEnabled = timeFormatWithSecondsEnabled;
  }

  public void setInteractionMode(ElevationProfileView.InteractionMode interactionMode)
  {
    elevationProfileView.setInteractionMode(interactionMode);
  }

  public void setStaticEnabled(boolean routeCourseModeEnabled)
  {
    elevationProfileView.setStatic(routeCourseModeEnabled);
  }

  public boolean isDrawerOpen()
  {
    return drawer.isOpened();
  }

  public void toggleDrawer(boolean animate)
  {
    // The drawer's current state picks the direction, and animate picks between the animated and
    // the instant variant.
    if (drawer.isOpened()) {
      if (animate) {
        drawer.animateClose();
      } else {
        drawer.close();
      }
    } else {
      if (animate) {
        drawer.animateOpen();
      } else {
        drawer.open();
      }
    }
  }

  @Override
  public void handle(final Tour tour)
  {
    setVisibility(VISIBLE);

    // Premium access counts only when meta, premium info and the user-access flag are all there.
    final boolean hasPremiumManagement = tour.getMeta() != null
        && tour.getMeta().getPremium() != null
        && tour.getMeta().getPremium().isUserAccess();

    // A tour labelled premium hides the drawer handle unless the user has premium access, so the
    // profile cannot be pulled open.
    handler.setVisibility(
        (tour.hasLabel(Label.PREMIUM) && !hasPremiumManagement) ?
        GONE :
        VISIBLE);

    // Tours show the minimal duration, never the moving time.
    updateMetrics(tour.getMetrics(), false);

    if (this.template == null) {
      elevationProfileView.setData(tour);
    }
  }

  @Override
  public void handle(final Track track)
  {
    setVisibility(VISIBLE);
    // Tracks always show the handle and prefer the recorded moving time for the clock.
    handler.setVisibility(VISIBLE);

    updateMetrics(track.getMetrics(), true);

    if (this.template == null){
      elevationProfileView.setData(track);
    }
  }

  public void updateMetrics(Metrics metrics, boolean withMoving)
  {
    // Null metrics, or missing parts of them, fall back to 0 for duration, ascent, descent and
    // distance.
    double duration = 0d;
    boolean movingDuration = false;
    if (metrics != null && metrics.getDuration() != null) {
      // Moving time is used only when the caller asks for it and the metrics have it;
      // movingDuration then also picks the moving-time clock icon.
      if (withMoving && metrics.getDuration().getMoving() != null) {
        movingDuration = true;
        duration = metrics.getDuration().getMoving();
      } else {
        duration = metrics.getDuration().getMinimal();
      }
    }

    int ascent = metrics != null && metrics.getElevation() != null ?  metrics.getElevation().getAscent() : 0;
    int descent = metrics != null && metrics.getElevation() != null ?  metrics.getElevation().getDescent() : 0;
    int length = metrics != null ?  metrics.getLength() : 0;
    int distance = length;
    // Track distance wins over length when present and is cut to an int; for example a length of
    // 12000 with a track distance of 12345.6 shows 12345.
    if (metrics != null && metrics.getDistance() != null && metrics.getDistance().getTrack() != null) {
      distance = metrics.getDistance().getTrack().intValue();
    }

    distanceText.setText(distanceFormatter.formatInt(distance));
    // The same seconds flag drives both the visible text and the accessibility description, so the
    // two always agree.
    clockText.setText(durationFormatter.formatDuration(duration).getText(timeSecondsEnabled));
    clockText.setContentDescription(durationFormatter.formatDuration(duration).getContentDescription(timeSecondsEnabled));
    ascentText.setText(elevationFormatter.formatAltitude(ascent));
    descentText.setText(elevationFormatter.formatAltitude(descent));

    clockImage.setImageResource(movingDuration ? R.drawable.ic_clock_moving_time_16dp : R.drawable.ic_clock_16dp);
  }

  public void addListener(ProfileListener listener)
  {
    // Duplicates are ignored, so a listener is called once per event. A null listener can be
    // stored, and each dispatch loop skips it.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void update(OAX oax,
                     GlideRequests glide,
                     FormatterFactory formatterFactory,
                     RouteCourse course)
  {
    // Progress only moves along a template profile. It is the covered share of the route, for
    // example 2500 / 10000 = 0.25.
    if (this.template != null) {
      elevationProfileView.setUserDistance(course.getCoveredDistance() / course.getRouteDistance());
    }
  }

  /**
   * Only tours and tracks have an elevation profile, so this handler and all the others below
   * leave the view hidden and unchanged.
   */
  @Override
  public void handle(AccessibilityReport accessibility) { }

  @Override
  public void handle(AvalancheReport avalancheReport) { }

  @Override
  public void handle(Basket basket) { }

  @Override
  public void handle(Challenge challenge) { }

  @Override
  public void handle(Comment comment) { }

  @Override
  public void handle(Condition condition) { }

  @Override
  public void handle(CustomPage customPage) { }

  @Override
  public void handle(Document document) { }

  @Override
  public void handle(Event event) { }

  @Override
  public void handle(Facility facility) { }

  @Override
  public void handle(Gastronomy gastronomy) { }

  @Override
  public void handle(Guide guide) { }

  @Override
  public void handle(Hut hut) { }

  @Override
  public void handle(com.zendelix.sdk.objects.ooi.verbose.Image image) { }

  @Override
  public void handle(KnowledgePage knowledgePage) { }

  @Override
  public void handle(LandingPage landingPage) { }

  @Override
  public void handle(Literature literature) { }

  @Override
  public void handle(Lodging lodging) { }

  @Override
  public void handle(Offer offer) { }

  @Override
  public void handle(Organization organization) { }

  @Override
  public void handle(Poi poi) { }

  @Override
  public void handle(Region region) { }

  @Override
  public void handle(SkiResort skiResort) { }

  @Override
  public void handle(SocialGroup socialGroup) { }

  @Override
  public void handle(Story story) { }

  @Override
  public void handle(Task task) { }

  @Override
  public void handle(User user) { }

  @Override
  public void handle(Webcam webcam) { }

}

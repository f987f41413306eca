/*
 * Puts an interactive map in a child fragment, with floating buttons for compass, tour planner,
 * offline mode, layer selection, extra options and location, and passes the map's callbacks on to
 * two optional host listeners. The MapBoxFragment child calls the listener methods here, and each
 * one forwards to mapEventListener, mapFragmentListener or both. Anything that needs the map goes
 * through runOnMap, which waits until the map is ready. Fullscreen, button visibility and padding
 * are kept in fields that survive recreation through the saved-state bundle, and are applied both
 * to the button layout and to the map's padding. The overlay and speed-dial broadcast receivers
 * and the offline-mode preference listener are active only between onStart and onStop.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager;
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils;
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.ActionType;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.Config;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.membership.OaxClientFragment;
import com.zendelix.showcase.livedata.MapContentLiveData;
import com.zendelix.showcase.viewmodel.UserViewModel3;
import com.zendelix.showcase.map.overlay.OrientationReading;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseFragment.HostScope;
import com.zendelix.showcase.framework.ClickHelper;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.OverlayReceiver;
import com.zendelix.showcase.framework.SpeedDialFragment;
import com.zendelix.showcase.framework.SpeedDialFragment.ItemSelectedReceiver;
import com.zendelix.showcase.framework.VibrationHelper;
import com.zendelix.showcase.framework.animation.ViewAnimations;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.navigation.MenuBuilder;
import com.zendelix.showcase.framework.navigation.MenuConfig;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.navigation.NavigationHelper.HelpPage;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.items.MapLayersFragment;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.modules.AdditionalMapDataModule;
import com.zendelix.showcase.modules.AudioGuideFragment;
import com.zendelix.showcase.offline.MapSavingFragment;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.settings.OnboardingPreferences;
import com.zendelix.skyline.VECompatibilityCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

/**
 * Acts as the map child's content and map listener and as the callback target for knowledge-page
 * dialogs, alert dialogs, preference changes and back-stack changes, so every outside event
 * reaches the shared fields through this one object.
 */
public class MapFragment extends OaxClientFragment implements SharedPreferences.OnSharedPreferenceChangeListener, FragmentManager.OnBackStackChangedListener, KnowledgePageDialogFragment.Listener, AlertDialogFragment.OnButtonClickListener, MapBoxFragment.ContentSelectionListener, MapBoxFragment.MapBoxListener {

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads each one back into the field of the same
     * meaning, so adding a persisted field means adding a key, a put and a get.
     */
    private static final String STATE_FULLSCREEN = "state_fullscreen";
    private static final String STATE_BUTTONS_VISIBLE = "state_buttons_visible";
    private static final String STATE_BOTTOM_BUTTONS_VISIBLE = "state_bottom_buttons_visible";
    private static final String STATE_MOVE_TO_CONTENT_BUTTON_ENABLED = "state_move_to_content_button_enabled";
    private static final String STATE_MAP_SCALE_VIEW_ENABLED = "state_map_scale_view_enabled";
    private static final String STATE_OFFLINE_MODE_BUTTON_ENABLED = "state_offline_mode_button_enabled";
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    /**
     * Stored only when fullscreenPadding is non-null; on restore a missing key gives a null array,
     * which matches the default of "no fullscreen override".
     */
    private static final String STATE_FULLSCREEN_PADDING = "state_fullscreen_padding";
    private static final String STATE_ADDITIONAL_MAP_SCALE_PADDING = "state_additional_map_scale_padding";

    /**
     * Host-side callbacks; any of them may be null, and every use in this class checks for null
     * before calling.
     */
    @HostScope
    private FullscreenToggle fullscreenToggle;
    @HostScope
    private MapFragmentListener mapFragmentListener;
    @HostScope
    private MapEventListener mapEventListener;
    @HostScope
    private MapLoadListener mapLoadListener;

    /**
     * Found by the tag "map_box_fragment" or created in onCreateView, and null before that;
     * runOnMap and most callers check for null, while onLocationClick, setMapUserVisible and
     * applyPadding call it directly.
     */
    private MapBoxFragment mapBoxFragment;

    /**
     * Latest value from the user view model, null until the first emission; updateMenuButton
     * passes it to the MembershipGate checks.
     */
    private User user;

    /**
     * Keeps fullscreen and the map's offline mode in step with overlays that are shown or
     * dismissed; registered in onStart and removed in onStop.
     */
    private OverlayReceiver overlayReceiver;

    private OfflineModeSettings offlineModeSettings;

    private OnboardingPreferences onboardingPreferences;

    private AudioGuidePreferences audioGuidePreferences;

    /**
     * Handles speed-dial selections received as broadcasts, and is also called directly by
     * onMenuItemClick, so a single menu item and an item picked from the speed dial follow the
     * same path.
     */
    private SpeedDialFragment.ItemSelectedReceiver itemSelectedReceiver;

    private ViewGroup buttonLayout;
    private CardTextView moveToContentButton;
    private FabCompass compassButton;
    private ImageButton tourPlannerButton;
    private ImageButton offlineModeButton;
    private View offlineModeBadge;
    private ImageButton layerSelectionButton;
    private ImageButton additionalOptionsButton;
    private ImageButton locationButton;

    /**
     * Padding fields hold the normal (non-fullscreen) button padding; applyPadding treats -1 as
     * "keep the stored value". additionalMapScalePadding is added only to the map's top padding.
     */
    private boolean fullscreen;
    private boolean buttonsVisible;
    private boolean bottomButtonsVisible;
    private boolean moveToContentEnabled;
    private boolean mapScaleViewEnabled;
    private boolean offlineModeButtonEnabled;
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;
    private int paddingBottom;
    private int additionalMapScalePadding;

    /**
     * Menu resource for the extra-options button; null means no menu, and updateMenuButton then
     * hides the button.
     */
    private Integer menuResId;

    /**
     * Four entries in the order start, top, end, bottom that replace the map padding while
     * fullscreen; an entry of -1 keeps the value that would otherwise apply. Set from
     * options.offsets in applyNavigationOptions.
     */
    @Nullable
    private int[] fullscreenPadding;

    /**
     * Lets the host switch fullscreen; onMapTapped is the only caller and picks the method from
     * the current fullscreen field.
     */
    public interface FullscreenToggle {

        void enterFullscreen();

        void exitFullscreen();

    }

    /**
     * Host of the map: hears the map's events with this fragment as the source. Every method has a
     * neutral default, so a listener implements only what it needs.
     */
    public interface MapEventListener {

        default void onInRegionChanged(MapFragment fragment, boolean withinRegion) {
        }

        default void onMapEvent(MapFragment fragment, FullscreenAction action) {
        }

        default void onSnippetTapped(MapFragment fragment, OoiSnippet snippet) {
        }

        /**
         * @return false to veto the click
         */
        default boolean onSnippetClicked(MapFragment fragment, OoiSnippet snippet, LatLng point) {
            // The default lets the click continue to mapFragmentListener.onSnippetLongClick in
            // this class's onSnippetClicked.
            return true;
        }

        default void onSnippetMoved(MapFragment fragment, OoiSnippet snippet, LatLng from, LatLng to) {
        }

        default void onMultiSnippetsTapped(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {
        }

        default void onSegmentTapped(MapFragment fragment, Segment segment, LatLng location) {
        }

        default void onSnippetLongPressed(MapFragment fragment, OoiSnippet snippet) {
        }

        default void onMultiSnippetsLongPressed(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {
        }

        default void onSegmentLongPressed(MapFragment fragment, Segment segment, LatLng point) {
        }

        /**
         * Null makes createSnippetInfoWindow here fall back to
         * mapFragmentListener.getSnippetInfoView, so the default never blocks the other listener's
         * view.
         */
        default View createSnippetInfoWindow(MapFragment fragment, OoiSnippet snippet) {
            return null;
        }

        default void onInfoWindowClicked(MapFragment fragment, OoiSnippet snippet) {
        }

        default void onInfoWindowLongClicked(MapFragment fragment, OoiSnippet snippet) {
        }

        /** A tap on the map closed the snippet's info window (a tap on a snippet then goes on as that snippet's tap). */
        default void onInfoWindowClosed(MapFragment fragment, OoiSnippet snippet) {
        }

        /**
         * @return true if the tap was consumed
         */
        default boolean onMapTapped(MapFragment fragment, LatLng point) {
            // Returning false lets onMapTapped go on to the fullscreen toggle.
            return false;
        }

        default void onTrackedLocationChanged(MapFragment fragment, Location location) {
        }

        default void onMarkerInfoWindowTapped(MapFragment fragment, String id, Marker marker) {
        }

        /**
         * As with snippets, null falls through to mapFragmentListener.getMarkerInfoView.
         */
        default View createMarkerInfoWindow(MapFragment fragment, String id, Marker marker) {
            return null;
        }

        default void onMarkerTapped(MapFragment fragment, String id, Marker marker) {
        }

        default void onMarkerSelected(MapFragment fragment, String id, Marker marker) {
        }

        default void onTrackingModeChanged(MapFragment fragment, LocationTrackingMode trackingMode) {
        }
    }

    /**
     * Hears when the map starts loading a style and when it is ready again. The host passes it on
     * to its current module, which shows a loading page meanwhile.
     */
    public interface MapLoadListener {

        /**
         * By default the start of a load is turned into showMapFragment and the end into
         * popChildFragment, so an implementer can override only those two hooks and keep the
         * pairing.
         */
        default void onMapLoadStarted() {
            showMapFragment();
        }

        default void onMapLoadFinished() {
            popChildFragment();
        }

        default void showMapFragment() {
        }

        default void popChildFragment() {
        }
    }

    /**
     * Unlike MapEventListener, these methods have no defaults, so an implementer must supply all
     * of them. onMapEvent is declared again here without a body, which makes it abstract for
     * implementers of this interface even though MapEventListener gives it a default.
     */
    public interface MapFragmentListener extends MapEventListener {

        void onSelectionChanged(MapFragment fragment, LocationTrackingMode trackingMode);

        void onUserLocationChanged(MapFragment fragment, Location location);

        void onLoadingStateChanged(MapFragment fragment, boolean darkStyle);

        boolean onMapLongClick(MapFragment fragment, LatLng latLng);

        boolean onSnippetLongClick(MapFragment fragment, OoiSnippet snippet, LatLng latLng);

        void onClusterClicked(MapFragment fragment, LatLng latLng, List<OoiSnippet> snippets);

        void onSegmentLongClick(MapFragment fragment, Segment segment, LatLng latLng);

        void onClusterLongClick(MapFragment fragment, LatLng latLng, List<OoiSnippet> snippets);

        void onSnippetInfoWindowClicked(MapFragment fragment, OoiSnippet snippet);

        View getSnippetInfoView(MapFragment fragment, OoiSnippet snippet);

        void onSnippetClicked(MapFragment fragment, OoiSnippet snippet);

        void onSegmentClicked(MapFragment fragment, Segment segment, LatLng latLng);

        void onSnippetDragged(MapFragment fragment, OoiSnippet snippet, LatLng startLocation, LatLng newLocation);

        View getMarkerInfoView(MapFragment fragment, String id, Marker marker);

        void onMarkerInfoWindowClicked(MapFragment fragment, String id, Marker marker);

        void onSnippetInfoWindowLongClicked(MapFragment fragment, OoiSnippet snippet);

        void onSnippetDeselected(MapFragment fragment, OoiSnippet snippet);

        void onMarkerClicked(MapFragment fragment, String id, Marker marker);

        void onMarkerDragged(MapFragment fragment, String id, Marker marker);

        void onMapEvent(MapFragment fragment, FullscreenAction event);
    }

    /**
     * Event codes passed to onMapEvent on both listeners. DOWNLOAD_* come from the child back
     * stack, FULLSCREEN_* from toggleFullscreen, CAMERA_* and MAP_* from the map callbacks,
     * OFFLINE_SAVING_* from region changes, and the two click values from buttons.
     */
    public enum FullscreenAction {
        DOWNLOAD_SHOW,
        DOWNLOAD_HIDE,
        FULLSCREEN_ENABLED, FULLSCREEN_DISABLED,
        CAMERA_IDLE, CAMERA_CHANGED,
        MAP_SCROLL_BEGIN, MAP_SCROLL, MAP_SCROLL_END,
        MAP_SCALE_BEGIN, MAP_SCALE, MAP_SCALE_END,
        MOVE_TO_CONTENT_CLICKED,
        OFFLINE_SAVING_AVAILABLE, OFFLINE_SAVING_UNAVAILABLE,
        FLIGHT_3D_BUTTON_CLICKED
    }

    /**
     * Restores all flags and paddings from the bundle or sets defaults, creates the preference
     * wrappers, and builds the two broadcast receivers; view fields are not touched here because
     * the view does not exist yet.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bundle is present only on recreation; the values are the ones written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);

            buttonsVisible = savedInstanceState.getBoolean(STATE_BUTTONS_VISIBLE);
            bottomButtonsVisible = savedInstanceState.getBoolean(STATE_BOTTOM_BUTTONS_VISIBLE);
            moveToContentEnabled = savedInstanceState.getBoolean(STATE_MOVE_TO_CONTENT_BUTTON_ENABLED);
            mapScaleViewEnabled = savedInstanceState.getBoolean(STATE_MAP_SCALE_VIEW_ENABLED);
            offlineModeButtonEnabled = savedInstanceState.getBoolean(STATE_OFFLINE_MODE_BUTTON_ENABLED);

            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            additionalMapScalePadding = savedInstanceState.getInt(STATE_ADDITIONAL_MAP_SCALE_PADDING);

            fullscreenPadding = savedInstanceState.getIntArray(STATE_FULLSCREEN_PADDING);
        } else {
            // Defaults for the first creation: everything visible, the map scale on, the offline
            // button enabled, and move-to-content off until applyNavigationOptions sets it through
            // options.hidden.
            fullscreen = false;

            buttonsVisible = true;
            bottomButtonsVisible = true;
            moveToContentEnabled = false;
            mapScaleViewEnabled = true;
            offlineModeButtonEnabled = true;

            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalMapScalePadding = 0;

            fullscreenPadding = null;
        }

        // These wrappers need a context, so they are created here, when requireContext no longer
        // throws, rather than in field initialisers.
        offlineModeSettings = new OfflineModeSettings(requireContext());

        onboardingPreferences = new OnboardingPreferences(requireContext());

        audioGuidePreferences = new AudioGuidePreferences(requireContext());

        itemSelectedReceiver = new ItemSelectedReceiver() {
            @Override
            public void onItemSelected(@IdRes int resId) {
                // The 3D flight item only raises FLIGHT_3D_BUTTON_CLICKED on both listeners; this
                // class does nothing else with it.
                if (resId == R.id.map_3d_flight) {
                    if (mapFragmentListener != null) {
                        mapFragmentListener.onMapEvent(MapFragment.this, FullscreenAction.FLIGHT_3D_BUTTON_CLICKED);
                    }
                    if (mapEventListener != null) {
                        mapEventListener.onMapEvent(MapFragment.this, FullscreenAction.FLIGHT_3D_BUTTON_CLICKED);
                    }
                } else if (resId == R.id.map_my_map) {
                    getHostCallbacks().startActivityWithElements(AdditionalMapDataModule.newInstance(), null);
                } else if (resId == R.id.map_skyline) {
                    startSkyline();
                } else if (resId == R.id.map_buddybeacon) {
                    BuddyBeaconUtils.sendKnowledgePages(MapFragment.this, null);
                } else if (resId == R.id.map_audioguide) {
                    // Until the audio guide pages have been seen, the knowledge page is shown with
                    // the tag "dialog_audioguide_onboarding"; onKnowledgePagesFinished or
                    // onFeatureRequested then record it as shown, so the next selection opens the
                    // guide directly.
                    if (audioGuidePreferences.isKnowledgePagesShown()) {
                        getHostCallbacks().startActivityWithElements(AudioGuideFragment.create(), null);
                    } else {
                        NavigationHelper.showKnowledgePage(MapFragment.this, new Config(HelpPage.AUDIOGUIDE, ActionType.OPEN_FEATURE), "dialog_audioguide_onboarding");
                    }
                }
            }
        };

        overlayReceiver = new OverlayReceiver() {
            @Override
            public void onShowOverlay(Class<? extends BaseFragment> target) {
                // Each check reads isFullscreen first, so toggleFullscreen here works as "set"
                // rather than "flip": showing the compass overlay while already fullscreen changes
                // nothing.
                if (!isFullscreen() && target.equals(LocationCompassFragment.class)) {
                    toggleFullscreen();
                }
                // Saving maps switches the map to offline mode and forces fullscreen;
                // onDismissOverlay reverses both.
                if (target.equals(MapSavingFragment.class)) {
                    setOfflineModeOnMap(true);
                    if (!isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }

            @Override
            public void onDismissOverlay(Class<? extends BaseFragment> target) {
                // Leaves fullscreen only if it is active, so dismissing the compass overlay
                // outside fullscreen changes nothing.
                if (isFullscreen() && target.equals(LocationCompassFragment.class)) {
                    toggleFullscreen();
                }
                if (target.equals(MapSavingFragment.class)) {
                    setOfflineModeOnMap(false);
                    if (isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }
        };
    }

    // --- User Interface

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, wires the buttons, adds or reuses the map child, and then applies
        // the restored fullscreen, visibility and padding state to the new views.
        LayoutHolder view = LayoutHolder.inflate(R.layout.fragment_map, inflater, container);

        // One floating-button size in pixels, used both for the move-to-content text width and for
        // the off-screen padding in fullscreen.
        final int buttonSize = DisplayUtils.dpToPixelSize(requireContext(), 56);

        buttonLayout = view.findView(R.id.button_layout);

        moveToContentButton = view.findView(R.id.button_move_to_content);
        // Leaves room for three and a half buttons beside the text: on a 1080 px wide screen where
        // 56 dp is 147 px, 3.5 × 147 = 514.5 rounds to 515, so the text may be 565 px wide.
        moveToContentButton.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(3.5f * buttonSize));
        moveToContentButton.setOnClickListener(moveToContent -> onMoveToContentClick(moveToContent));
        compassButton = view.findView(R.id.button_compass);
        compassButton.setOnClickListener(compass -> onCompassClick(compass));
        tourPlannerButton = view.findView(R.id.button_tourplanner);
        tourPlannerButton.setOnClickListener(tourPlanner -> onTourPlannerClick(tourPlanner));
        offlineModeButton = view.findView(R.id.button_offline_mode);
        offlineModeBadge = view.findView(R.id.offline_mode_badge);
        offlineModeButton.setOnClickListener(offlineMode -> onOfflineModeClick(offlineMode));
        // Starts with the download flag false; this also stores the flag as the button's tag,
        // which refreshOfflineModeButton reads later.
        updateOfflineModeButton(false);

        additionalOptionsButton = view.findView(R.id.button_additional_map_options);
        // Hidden until updateMenuButton knows which menu items are available.
        additionalOptionsButton.setVisibility(View.GONE);
        layerSelectionButton = view.findView(R.id.button_map_layer_selection);
        layerSelectionButton.setOnClickListener(layerButton -> onLayerSelectionClick(layerButton));
        locationButton = view.findView(R.id.button_location);
        // Single and double taps are told apart by ClickHelper, and the type is passed on to the
        // map child.
        ClickHelper.setSingleOrDoubleClickListener(locationButton, type -> onLocationClick(type));

        // Add MapBox Fragment
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");
        // After recreation the child fragment manager has already restored the child under the
        // same tag, so a new map is created only when none was found and isFragmentSafe allows a
        // transaction.
        if (mapBoxFragment == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            mapBoxFragment = MapBoxFragment.newInteractiveInstance();

            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mapBoxFragment, "map_box_fragment")
                    .commit();
        }

        // In restored fullscreen, the layout is pushed out by one button size at top and bottom;
        // start and end keep their stored values.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -buttonSize, paddingEnd, -buttonSize);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
        // Restores visibility without animation, because the views are only just created.
        setButtonsVisible(buttonsVisible, false);
        // Alpha is set here directly because setBottomButtonsVisible changes nothing when its
        // argument equals the field, which is the case for this call, and also does nothing while
        // fullscreen.
        float bottomAlpha = bottomButtonsVisible ? 1 : 0;
        locationButton.setAlpha(bottomAlpha);
        layerSelectionButton.setAlpha(bottomAlpha);
        additionalOptionsButton.setAlpha(bottomAlpha);
        setBottomButtonsVisible(bottomButtonsVisible, false);

        // Works out the move-to-content button and the scale view from the current camera once the
        // map is ready.
        refreshCamera(false);

        return view.getView();
    }

    /**
     * Every button handler first checks this: while the map child is not user-visible (see
     * setMapUserVisible), clicks are ignored.
     */
    private void onMoveToContentClick(View moveToContent) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MOVE_TO_CONTENT_CLICKED);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MOVE_TO_CONTENT_CLICKED);
        }
    }

    /**
     * Defers to runOnMap, so a click before the map is ready is carried out once it is.
     */
    private void onCompassClick(View compass) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        runOnMap(map -> resetOrOpenCompass(map));
    }

    /**
     * When the compass button reports isScaledDown, the tap resets the map bearing; otherwise it
     * opens the location compass as an action mode through the host.
     */
    private void resetOrOpenCompass(MapInteraction map) {
        if (compassButton.isScaledDown()) {
            map.resetBearing();
        } else {
            LocationCompassFragment fragment = LocationCompassFragment.newInstance();

            getHostCallbacks().startActionMode(fragment);
        }
    }

    /**
     * Only when a route planner is available and the host is MainActivity does the tap show the
     * app-menu toast; otherwise it does nothing.
     */
    private void onTourPlannerClick(View tourPlanner) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        boolean showDestinationApp = NavigationHelper.hasRoutePlanner(this);
        final FragmentActivity activity = getActivity();

        if (showDestinationApp && activity instanceof MainActivity) {
            ((MainActivity) activity).showAppMenuToast();
        }
    }

    /**
     * Toggles the stored setting and redraws at once; while the fragment is started, the
     * preference listener also calls refreshOfflineModeButton on the same change.
     */
    private void onOfflineModeClick(View offlineMode) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        offlineModeSettings.toggleOfflineMode();
        refreshOfflineModeButton();
    }

    private void onLayerSelectionClick(View layerButton) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        runOnMap(map -> openLayerSelection(map));
    }

    /**
     * The map argument only ensures the map is ready; the layers dialog is shown by the host
     * module, and nothing happens when there is none.
     */
    private void openLayerSelection(MapInteraction map) {
        ModuleFragment fragment = getHostCallbacks().getHostActivity();
        if (fragment != null) {
            fragment.showDialog(MapLayersFragment.newInstance(requireContext()), MapLayersFragment.class.getName());
        }
    }

    /**
     * Passes the click type straight to the map child, which decides what a single or double tap
     * does to tracking.
     */
    private void onLocationClick(ClickHelper.ClickType type) {
        mapBoxFragment.handleMapClick(type);
    }

    /**
     * Observes the user with the lifecycle owner, so updates stop with that lifecycle; each new
     * user rebuilds the options menu.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserViewModel3.forFragment(this).observe(getLifecycleOwner(), user -> onUserLoaded(user));
    }

    /**
     * Menu item visibility depends on membership, so the button is rebuilt after every user
     * change.
     */
    private void onUserLoaded(User user) {
        this.user = user;
        updateMenuButton();
    }

    /**
     * A non-empty child back stack counts as a shown download screen: it forces fullscreen and
     * sends DOWNLOAD_SHOW; an empty stack leaves fullscreen and sends DOWNLOAD_HIDE. Because of
     * the isFullscreen checks, repeated calls in the same state do not flip fullscreen back.
     */
    @Override
    public void onBackStackChanged() {
        FullscreenAction downloadState = getChildFragmentManager().getBackStackEntryCount() == 0 ? FullscreenAction.DOWNLOAD_HIDE : FullscreenAction.DOWNLOAD_SHOW;
        switch (downloadState) {
            case DOWNLOAD_SHOW:
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, downloadState);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, downloadState);
        }
    }

    /**
     * Writes the same fields that onCreate reads back; view-derived state such as the offline
     * button's tag is rebuilt from settings instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
        outState.putBoolean(STATE_BUTTONS_VISIBLE, buttonsVisible);
        outState.putBoolean(STATE_BOTTOM_BUTTONS_VISIBLE, bottomButtonsVisible);
        outState.putBoolean(STATE_MOVE_TO_CONTENT_BUTTON_ENABLED, moveToContentEnabled);
        outState.putBoolean(STATE_MAP_SCALE_VIEW_ENABLED, mapScaleViewEnabled);
        outState.putBoolean(STATE_OFFLINE_MODE_BUTTON_ENABLED, offlineModeButtonEnabled);
        outState.putInt(STATE_PADDING_START, paddingStart);
        outState.putInt(STATE_PADDING_TOP, paddingTop);
        outState.putInt(STATE_PADDING_END, paddingEnd);
        outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
        outState.putInt(STATE_ADDITIONAL_MAP_SCALE_PADDING, additionalMapScalePadding);
        if (fullscreenPadding != null) {
            outState.putIntArray(STATE_FULLSCREEN_PADDING, fullscreenPadding);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Receivers and the preference listener are bound to the started state, so overlay and
     * speed-dial broadcasts sent while stopped are not handled here.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(overlayReceiver, OverlayReceiver.createFilter());

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(itemSelectedReceiver, ItemSelectedReceiver.createFilter());

        // Registers this object as a SharedPreferences listener, which leads to
        // onSharedPreferenceChanged.
        OfflineModeSettings.registerListener(requireContext(), this);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(overlayReceiver);

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(itemSelectedReceiver);

        OfflineModeSettings.unregisterListener(requireContext(), this);

        super.onStop();
    }

    // --- SharedPreferences.OnSharedPreferenceChangeListener

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not checked; any change reported for the registered preferences redraws the
        // offline button.
        refreshOfflineModeButton();
    }

    // --- MapBoxFragment.ContentSelectionListener

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * The azimuth is rounded and negated so the needle turns against the heading, for example 45.6
     * becomes -46; a null reading puts the needle back to 0.
     */
    @Override
    public void onCompassChanged(MapBoxFragment map, OrientationReading reading) {
        int bearing = 0;
        if (reading != null) {
            bearing = -Math.round(reading.getAzimuth());
        }

        compassButton.setCompassRotation(bearing);
    }

    /**
     * mapEventListener sees the tap first and may consume it. Otherwise, when a fullscreen toggle
     * exists, the tap asks the host to enter or leave fullscreen based on the current field and
     * counts as consumed; with neither, the tap is not consumed.
     */
    @Override
    public boolean onMapTapped(MapBoxFragment map, LatLng latLng) {
        if (mapEventListener != null && mapEventListener.onMapTapped(this, latLng)) {
            return true;
        }
        if (fullscreenToggle != null) {
            if (isFullscreen()) {
                fullscreenToggle.exitFullscreen();
            } else {
                fullscreenToggle.enterFullscreen();
            }

            return true;
        }

        return false;
    }

    /**
     * Only mapFragmentListener is asked; without it the long press is not consumed.
     */
    @Override
    public boolean onMapLongPressed(MapBoxFragment map, LatLng latLng) {
        if (mapFragmentListener != null) {
            return mapFragmentListener.onMapLongClick(this, latLng);
        }
        return false;
    }

    /**
     * The same location goes to mapEventListener as a tracked location and to mapFragmentListener
     * as the user location.
     */
    @Override
    public void onTrackedLocationChanged(MapBoxFragment map, Location location) {
        if (mapEventListener != null) {
            mapEventListener.onTrackedLocationChanged(this, location);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onUserLocationChanged(this, location);
        }
    }

    /**
     * A snippet tap reaches mapFragmentListener as onSnippetClicked.
     */
    @Override
    public void onSnippetTapped(MapBoxFragment map, OoiSnippet snippet) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetTapped(this, snippet);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSnippetClicked(this, snippet);
        }
    }

    /**
     * A veto from mapEventListener returns false at once and mapFragmentListener is not asked.
     * Otherwise the result is mapFragmentListener's onSnippetLongClick; with no such listener the
     * click is allowed (true).
     */
    @Override
    public boolean onSnippetClicked(MapBoxFragment map, OoiSnippet snippet, LatLng latLng) {
        if (mapEventListener != null && !mapEventListener.onSnippetClicked(this, snippet, latLng)) {
            return false;
        }
        if (mapFragmentListener != null) {
            return mapFragmentListener.onSnippetLongClick(this, snippet, latLng);
        }
        return true;
    }

    @Override
    public void onSnippetMoved(MapBoxFragment map, OoiSnippet snippet, LatLng originalLocation, LatLng newLocation) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetMoved(this, snippet, originalLocation, newLocation);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSnippetDragged(this, snippet, originalLocation, newLocation);
        }
    }

    @Override
    public void onSegmentTapped(MapBoxFragment map, Segment segment, LatLng latLng) {
        if (mapEventListener != null) {
            mapEventListener.onSegmentTapped(this, segment, latLng);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSegmentClicked(this, segment, latLng);
        }
    }

    @Override
    public void onMultiSnippetsTapped(MapBoxFragment map, LatLng latLng, List<OoiSnippet> snippets) {
        if (mapEventListener != null) {
            mapEventListener.onMultiSnippetsTapped(this, latLng, snippets);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onClusterClicked(this, latLng, snippets);
        }
    }

    /**
     * A snippet long press reaches mapFragmentListener as onSnippetInfoWindowClicked.
     */
    @Override
    public void onSnippetLongPressed(MapBoxFragment map, OoiSnippet snippet) {
        if (mapEventListener != null) {
            mapEventListener.onSnippetLongPressed(this, snippet);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSnippetInfoWindowClicked(this, snippet);
        }
    }

    @Override
    public void onSegmentLongPressed(MapBoxFragment map, Segment segment, LatLng latLng) {
        if (mapEventListener != null) {
            mapEventListener.onSegmentLongPressed(this, segment, latLng);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSegmentLongClick(this, segment, latLng);
        }
    }

    @Override
    public void onMultiSnippetsLongPressed(MapBoxFragment map, LatLng latLng,
            List<OoiSnippet> snippets) {
        if (mapEventListener != null) {
            mapEventListener.onMultiSnippetsLongPressed(this, latLng, snippets);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onClusterLongClick(this, latLng, snippets);
        }
    }

    /**
     * The first non-null view wins: mapEventListener's view, else mapFragmentListener's, else null
     * when both are missing or give nothing.
     */
    @Override
    public View createSnippetInfoWindow(MapBoxFragment map, OoiSnippet snippet) {
        View view = mapEventListener == null ? null : mapEventListener.createSnippetInfoWindow(this, snippet);
        if (view != null) {
            return view;
        }
        return mapFragmentListener == null ? null
                : mapFragmentListener.getSnippetInfoView(this, snippet);
    }

    /**
     * An info-window click reaches mapFragmentListener as onSnippetInfoWindowLongClicked.
     */
    @Override
    public void onInfoWindowClicked(MapBoxFragment map, OoiSnippet snippet) {
        if (mapEventListener != null) {
            mapEventListener.onInfoWindowClicked(this, snippet);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSnippetInfoWindowLongClicked(this, snippet);
        }
    }

    /**
     * Closing the info window reaches mapFragmentListener as onSnippetDeselected.
     */
    @Override
    public void onInfoWindowClosed(MapBoxFragment map, OoiSnippet snippet) {
        if (mapEventListener != null) {
            mapEventListener.onInfoWindowClosed(this, snippet);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onSnippetDeselected(this, snippet);
        }
    }

    /**
     * Marker deselection goes only to mapFragmentListener, as onMarkerClicked.
     */
    @Override
    public void onMarkerDeselected(MapBoxFragment map, String id, Marker marker) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMarkerClicked(this, id, marker);
        }
    }

    /**
     * Same fallback order as createSnippetInfoWindow.
     */
    @Override
    public View createMarkerInfoWindow(MapBoxFragment map, String id, Marker marker) {
        View view = mapEventListener == null ? null : mapEventListener.createMarkerInfoWindow(this, id, marker);
        if (view != null) {
            return view;
        }
        return mapFragmentListener == null ? null
                : mapFragmentListener.getMarkerInfoView(this, id, marker);
    }

    /**
     * A marker tap reaches mapFragmentListener as onMarkerInfoWindowClicked.
     */
    @Override
    public void onMarkerTapped(MapBoxFragment map, String id, Marker marker) {
        if (mapEventListener != null) {
            mapEventListener.onMarkerTapped(this, id, marker);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onMarkerInfoWindowClicked(this, id, marker);
        }
    }

    /**
     * A marker selection reaches mapFragmentListener as onMarkerDragged.
     */
    @Override
    public void onMarkerSelected(MapBoxFragment map, String id, Marker marker) {
        if (mapEventListener != null) {
            mapEventListener.onMarkerSelected(this, id, marker);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onMarkerDragged(this, id, marker);
        }
    }

    /**
     * Redraws the button with the last flag that updateOfflineModeButton stored as its tag; a
     * missing button or tag counts as false.
     */
    private void refreshOfflineModeButton() {
        Object tag = (offlineModeButton == null || offlineModeButton.getTag() == null) ? null
                : offlineModeButton.getTag();
        updateOfflineModeButton(tag != null && (Boolean) tag);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateOfflineModeButton(boolean downloadRunning) {
        if (offlineModeButton == null) {
            return;
        }

        // The tag is stored before the enabled check, so the flag survives while the button is
        // disabled and is used again once options enable it.
        offlineModeButton.setTag(downloadRunning);

        // Disabled through options.compassVisible in applyNavigationOptions; hides both button and
        // badge whatever the settings say.
        if (!offlineModeButtonEnabled) {
            offlineModeButton.setVisibility(View.GONE);
            offlineModeBadge.setVisibility(View.GONE);
            return;
        }

        // A neutral icon and visible state are set first; each branch below then sets its own
        // final state.
        offlineModeButton.setImageResource(R.drawable.ic_checkmark_24dp);
        offlineModeButton.setVisibility(View.VISIBLE);

        if (!SaveOfflineService.isRunning() && offlineModeSettings.isOfflineModeEnabled()) {
            offlineModeButton.setImageResource(R.drawable.ic_checkmark_white_24dp);
            offlineModeButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.oa_gray_3f));
            offlineModeButton.setVisibility(View.VISIBLE);
            offlineModeBadge.setVisibility(View.VISIBLE);
            offlineModeButton.setContentDescription(getString(R.string.alert_offline_mode_activated));
        } else if (!SaveOfflineService.isRunning() && downloadRunning) {
            offlineModeButton.setImageResource(R.drawable.ic_checkmark_24dp);
            offlineModeButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.oa_white));
            offlineModeButton.setVisibility(View.VISIBLE);
            offlineModeBadge.setVisibility(View.GONE);
            offlineModeButton.setContentDescription(getString(R.string.alert_offline_mode_deactivated));
        } else {
            offlineModeButton.setVisibility(View.GONE);
            offlineModeBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the whole button layout and sets clickability to match, since a view with alpha 0
     * still receives clicks.
     */
    private void setButtonsVisible(boolean visible, boolean animated) {
        buttonsVisible = visible;
        float alpha = visible ? 1 : 0;
        if (animated) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }
        // Move-to-content also needs its own enabled flag, and the bottom buttons need
        // bottomButtonsVisible, so hiding either group keeps its buttons from taking clicks.
        moveToContentButton.setClickable(visible && moveToContentEnabled);
        compassButton.setClickable(visible);
        tourPlannerButton.setClickable(visible);
        layerSelectionButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsButton.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * Public so hosts can hide the location, layer and options buttons. The call does nothing
     * while fullscreen or when the value is unchanged, so the field stays the source of truth for
     * the next toggle.
     */
    public void setBottomButtonsVisible(boolean visible, boolean animated) {
        if (fullscreen) {
            // Do not change visibility in fullscreen.
            return;
        }

        if (bottomButtonsVisible != visible) {
            bottomButtonsVisible = visible;
            float alpha = visible ? 1 : 0;
            if (animated) {
                locationButton.animate().alpha(alpha).start();
                layerSelectionButton.animate().alpha(alpha).start();
                additionalOptionsButton.animate().alpha(alpha).start();
            } else {
                locationButton.setAlpha(alpha);
                layerSelectionButton.setAlpha(alpha);
                additionalOptionsButton.setAlpha(alpha);
            }
            locationButton.setClickable(visible);
            layerSelectionButton.setClickable(visible);
            additionalOptionsButton.setClickable(visible);
        }
    }

    /**
     * Flips fullscreen, fades the buttons, moves the padding and the scale view, and then reports
     * FULLSCREEN_ENABLED or FULLSCREEN_DISABLED to both listeners. Without an attached activity it
     * returns before flipping, because the padding step needs a context.
     */
    public void toggleFullscreen() {
        if (getActivity() == null) {
            return;
        }

        fullscreen = !fullscreen;

        if (fullscreen) {
            setButtonsVisible(false, true);

            // Pushes the button layout out by 90 dp at top and bottom, with start and end at 0.
            // Passing false keeps the stored normal padding untouched; at density 3 both sides
            // become -270 px, and the map gets the same values unless fullscreenPadding overrides
            // them.
            final int delta = -DisplayUtils.dpToPixelSize(requireContext(), 90);
            applyPadding(0, delta, 0, delta, additionalMapScalePadding, false);

            // In fullscreen the scale follows only its enabled flag, matching updateCameraState,
            // which always allows the scale while fullscreen.
            updateScaleView(mapScaleViewEnabled);
        } else {
            setButtonsVisible(true, true);

            // Restores the stored normal padding, which applyPadding may have updated while
            // fullscreen.
            applyPadding(paddingStart, paddingTop, paddingEnd, paddingBottom, additionalMapScalePadding, false);

            // A visible move-to-content button and the scale view are not shown together, the same
            // rule that updateCameraState applies.
            if (moveToContentButton.getVisibility() == View.VISIBLE) {
                updateScaleView(false);
            }
        }

        // The event goes out after the field and the views have changed, so listeners that read
        // isFullscreen see the new value.
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, fullscreen ? FullscreenAction.FULLSCREEN_ENABLED : FullscreenAction.FULLSCREEN_DISABLED);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, fullscreen ? FullscreenAction.FULLSCREEN_ENABLED : FullscreenAction.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Builds the menu from menuResId and sets each known item's visibility from membership, the
     * purchase setting and build flags. It then counts the visible items: none hides the button,
     * one makes the button that item, and more show an overflow button that opens the speed dial.
     */
    private void updateMenuButton() {
        Menu menu = menuResId == null ? null : new MenuBuilder(requireContext()).inflate(menuResId).getMenu();
        if (menu == null) {
            additionalOptionsButton.setVisibility(View.GONE);
            return;
        }

        // Three separate membership checks are used on purpose per item below: 3D flight uses the
        // checker result, Skyline and the premium marking use isPro, and My Map uses
        // hasProOrMyMap.
        boolean isPro = MembershipGate.isProUser(user);
        boolean isProByChecker = MembershipGate.isProUserByChecker(user);
        boolean hasProOrMyMap = MembershipGate.hasProOrMyMap(user);
        boolean isPurchaseEnabled = PurchaseSettings.isProUpgradeEnabled(requireContext());
        boolean buildEnabled3dFlight = getResources().getBoolean(R.bool.flight_3d__enabled);
        boolean buildEnableSkyline = getResources().getBoolean(R.bool.skyline__enabled);
        boolean buildEnableBuddyBeacon = getResources().getBoolean(R.bool.buddy_beacon__enabled);
        boolean destinationEnabled = getResources().getBoolean(R.bool.destination_app__enabled);
        boolean buildEnableAudioguide = getResources().getBoolean(R.bool.audioguide__enabled);

        // proMenuItems become the speed dial's premium ids. hiddenProMenuItems are candidates
        // whose display in the speed dial is decided at click time by showOverflowMenu.
        List<MenuItem> visibleMenuItems = new ArrayList<>();
        List<MenuItem> invisibleMenuItems = new ArrayList<>();
        List<MenuItem> proMenuItems = new ArrayList<>();
        List<MenuItem> hiddenProMenuItems = new ArrayList<>();

        // 3d flight
        MenuItem menuItem3dFlight = menu.findItem(R.id.map_3d_flight);
        // Shown when the build flag is on and the user is pro by the checker, purchases are
        // enabled, or the destination app is enabled; for example destination on and build flag on
        // shows the item without marking it premium, because it is added to proMenuItems only
        // without the destination app.
        if (menuItem3dFlight != null) {
            boolean showMenuItem3dFlight = (isProByChecker || isPurchaseEnabled || destinationEnabled)
                    && buildEnabled3dFlight;
            menuItem3dFlight.setVisible(showMenuItem3dFlight);
            if (!destinationEnabled) {
                proMenuItems.add(menuItem3dFlight);
            }
        }
        // Skyline
        MenuItem menuItemSkyline = menu.findItem(R.id.map_skyline);
        // Same rule as 3D flight, but with isPro instead of the checker result.
        if (menuItemSkyline != null) {
            boolean showMenuItemSkyline = (isPro || isPurchaseEnabled || destinationEnabled)
                    && buildEnableSkyline;
            menuItemSkyline.setVisible(showMenuItemSkyline);
            if (!destinationEnabled) {
                proMenuItems.add(menuItemSkyline);
            }
        }
        // My Map
        final MenuItem myMapItem = menu.findItem(R.id.map_my_map);
        // Shown for pro or My Map users or when purchases are enabled; marked premium only for pro
        // users or enabled purchases, and it is always a click-time candidate.
        if (myMapItem != null) {
            boolean showMenuItemMyMap = hasProOrMyMap || isPurchaseEnabled;
            myMapItem.setVisible(showMenuItemMyMap);
            if (isPro || isPurchaseEnabled) {
                proMenuItems.add(myMapItem);
            }
            hiddenProMenuItems.add(myMapItem);
        }
        // BuddyBeacon
        final MenuItem buddyBeaconItem = menu.findItem(R.id.map_buddybeacon);
        // Buddy beacon and audio guide depend only on their build flags and are always click-time
        // candidates, never premium.
        if (buddyBeaconItem != null) {
            boolean showBuddyBeaconMenuItem = buildEnableBuddyBeacon;
            buddyBeaconItem.setVisible(showBuddyBeaconMenuItem);
            hiddenProMenuItems.add(buddyBeaconItem);
        }
        // AudioGuide
        final MenuItem audioGuideItem = menu.findItem(R.id.map_audioguide);
        if (audioGuideItem != null) {
            boolean showAudioGuideMenuItem = buildEnableAudioguide;
            audioGuideItem.setVisible(showAudioGuideMenuItem);
            hiddenProMenuItems.add(audioGuideItem);
        }

        // Counts every item in the menu, including any not handled above, which keep the
        // visibility they were inflated with.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                visibleMenuItems.add(item);
            } else {
                invisibleMenuItems.add(item);
            }
        }

        if (visibleMenuItems.size() == 0) {
            additionalOptionsButton.setVisibility(View.GONE);
        } else if (visibleMenuItems.size() == 1) {
            // With exactly one visible item the button shows that item's icon tinted with the
            // group text color, and a tap goes straight to itemSelectedReceiver, skipping the
            // speed dial.
            additionalOptionsButton.setVisibility(View.VISIBLE);

            MenuItem menuItem = visibleMenuItems.get(0);
            // The id is copied to a final local so the click lambda keeps this menu's id even
            // after menuResId changes.
            final int id = menuItem.getItemId();
            additionalOptionsButton.setImageDrawable(menuItem.getIcon());
            additionalOptionsButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_a_text));
            additionalOptionsButton.setOnClickListener(view -> onMenuItemClick(id, view));
        } else {
            additionalOptionsButton.setVisibility(View.VISIBLE);
            additionalOptionsButton.setImageResource(R.drawable.ic_overflow_group_a_24dp);
            // The lists are captured when the menu is built, while the runtime checks in
            // showOverflowMenu run on each tap; the ids passed first are those of the items that
            // are not visible.
            additionalOptionsButton.setOnClickListener(view -> showOverflowMenu(invisibleMenuItems, proMenuItems, hiddenProMenuItems, myMapItem, buddyBeaconItem, audioGuideItem, view));
        }
    }

    private void onMenuItemClick(@IdRes int id, View view) {
        itemSelectedReceiver.onItemSelected(id);
    }

    /**
     * Turns the item lists into id arrays for SpeedDialFragment, keeps only the click-time
     * candidates whose feature is currently on, and anchors the dial above the options button.
     */
    private void showOverflowMenu(List<MenuItem> menuItems, List<MenuItem> premiumMenuItems, List<MenuItem> showForProMenuItems, MenuItem myMapItem, MenuItem buddyBeaconItem, MenuItem audioGuideItem, View view) {
        final int[] ids = new int[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.get(i);
            ids[i] = menuItem.getItemId();
        }

        final int[] premiumIds = new int[premiumMenuItems.size()];
        for (int i = 0; i < premiumMenuItems.size(); i++) {
            MenuItem menuItem = premiumMenuItems.get(i);
            premiumIds[i] = menuItem.getItemId();
        }

        List<MenuItem> visibleMenuItems = new ArrayList<>();

        // Candidates are matched by reference to the items taken from the same menu instance. My
        // Map is kept when its overlay preference is on, buddy beacon when its manager is active
        // or its overlay preference is on, and audio guide only when its manager is active.
        for (int i = 0; i < showForProMenuItems.size(); i++) {
            if (showForProMenuItems.get(i) == myMapItem) {
                MapContentLiveData.OverlayPreferences preferences = MapContentLiveData.OverlayPreferences.getInstance((Application) requireContext().getApplicationContext());
                if (preferences.isMyMapEnabled()) {
                    visibleMenuItems.add(showForProMenuItems.get(i));
                }
            }
            if (showForProMenuItems.get(i) == buddyBeaconItem) {
                if (BuddyBeaconManager.Companion.getInstance(requireContext()).isActive()
                        || MapContentLiveData.OverlayPreferences.getInstance((Application) requireContext().getApplicationContext()).isBuddyBeaconEnabled()) {
                    visibleMenuItems.add(showForProMenuItems.get(i));
                }
            }
            if (showForProMenuItems.get(i) == audioGuideItem) {
                if (AudioGuideManager.Companion.getInstance(requireContext()).isActive()) {
                    visibleMenuItems.add(showForProMenuItems.get(i));
                }
            }
        }

        final int[] showForProIds = new int[visibleMenuItems.size()];
        for (int i = 0; i < visibleMenuItems.size(); i++) {
            MenuItem menuItem = visibleMenuItems.get(i);
            showForProIds[i] = menuItem.getItemId();
        }

        // The dial's bottom margin is the distance from the button's bottom edge to the screen
        // bottom plus 18 dp; with density 2, a 2000 px screen and a 112 px button whose top is at
        // y 1800, it is 2000 - 1800 - 112 + 36 = 124 px. The end margin is a fixed 12 dp.
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;

        int[] viewPosition = new int[2];
        additionalOptionsButton.getLocationOnScreen(viewPosition);

        int[] margins = {
                0,
                0,
                DisplayUtils.dpToPixelSize(requireContext(), 12),
                screenHeight - viewPosition[1] - additionalOptionsButton.getHeight() + DisplayUtils.dpToPixelSize(requireContext(), 18)
        };

        SpeedDialFragment speedDialFragment = SpeedDialFragment.newInstance(false, menuResId, ids, R.drawable.ic_clear_group_a_24dp, margins, premiumIds, showForProIds);

        // Shown as an action mode by the host; a selection in it comes back through the
        // ItemSelectedReceiver broadcast handled in onCreate.
        getHostCallbacks().startActionMode(speedDialFragment);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        // The tag tells the two hint dialogs apart. The positive button writes the new offline
        // setting and redraws the button; a checked box suppresses that hint under the same key
        // that onItemsVisibleChanged later checks with shouldShowDialog, whichever button was
        // pressed.
        if ("dialog_offline_mode_activate".equals(dialog.getTag())) {
            OfflineModeSettings settings = new OfflineModeSettings(requireContext());

            if (which == DialogInterface.BUTTON_POSITIVE) {
                settings.setOfflineModeEnabled(true);
                refreshOfflineModeButton();
            }

            if (dialog.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_activation_hint_dialog");
            }
        }

        if ("dialog_offline_mode_deactivate".equals(dialog.getTag())) {
            OfflineModeSettings settings = new OfflineModeSettings(requireContext());

            if (which == DialogInterface.BUTTON_POSITIVE) {
                settings.setOfflineModeEnabled(false);
                refreshOfflineModeButton();
            }

            if (dialog.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_deactivation_hint_dialog");
            }
        }

    }

    /**
     * When no load listener is set, only the dark-mode tinting below runs.
     */
    @Override
    public void onMapStyleChanged(MapBoxFragment map, BaseMapSelection selection) {
        // A new style starts loading; the host hears when it starts and when the map is ready again.
        if (mapLoadListener != null) {
            mapLoadListener.onMapLoadStarted();
            // runOnMap calls back once the new style's map is ready; the listener is checked again
            // because it may have been cleared by then.
            runOnMap(ready -> {
                if (mapLoadListener != null) {
                    mapLoadListener.onMapLoadFinished();
                }
            });
        }
        // Only in dark mode are the location, layer and compass buttons tinted to match the style
        // (dark gray on a dark style, white otherwise), and the fragment listener is told whether
        // the style is dark. The loop skips views that are still null.
        if (LayoutBuilder.isDarkMode(requireContext())) {
            boolean dark = selection.usesDarkStyle(requireContext());
            for (View view : Arrays.asList(locationButton, layerSelectionButton, compassButton)) {
                if (view == null) {
                    continue;
                }
                view.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), dark ? R.color.oa_gray_3f : R.color.oa_white));
            }
            if (mapFragmentListener != null) {
                mapFragmentListener.onLoadingStateChanged(this, dark);
            }
        }
    }

    /**
     * mapEventListener hears the mode first, then the location icon is updated, and
     * mapFragmentListener gets it last as a selection change.
     */
    @Override
    public void onTrackingModeChanged(MapBoxFragment map, LocationTrackingMode trackingMode) {
        if (mapEventListener != null) {
            mapEventListener.onTrackingModeChanged(this, trackingMode);
        }
        updateTrackingIcon(trackingMode);

        if (mapFragmentListener != null) {
            mapFragmentListener.onSelectionChanged(MapFragment.this, trackingMode);
        }
    }

    /**
     * A change of visible bounds is reported to both listeners as CAMERA_IDLE.
     */
    @Override
    public void onVisibleBoundsChanged(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(MapFragment.this, FullscreenAction.CAMERA_IDLE);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(MapFragment.this, FullscreenAction.CAMERA_IDLE);
        }

    }

    /**
     * Turns the compass against the map bearing, for example 30.4 degrees becomes -30, and
     * re-evaluates the move-to-content button and scale view with animation.
     */
    @Override
    public void onCameraPositionChanged(MapBoxFragment map, CameraPosition position, LatLngBounds bounds) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(MapFragment.this, FullscreenAction.CAMERA_CHANGED);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(MapFragment.this, FullscreenAction.CAMERA_CHANGED);
        }

        int bearing = (int) Math.round(-position.bearing);
        compassButton.setMapRotation(bearing);
        updateCameraState(position.zoom, BoundingBoxConverter.toBoundingBox(bounds), true);
    }

    /**
     * mapEventListener gets both the raw region flag and the matching OFFLINE_SAVING_* event,
     * while mapFragmentListener gets only the event.
     */
    @Override
    public void onInRegionChanged(MapBoxFragment map, boolean inRegion) {
        if (mapEventListener != null) {
            mapEventListener.onInRegionChanged(this, inRegion);
        }
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(MapFragment.this,
                    inRegion ? FullscreenAction.OFFLINE_SAVING_AVAILABLE
                            : FullscreenAction.OFFLINE_SAVING_UNAVAILABLE);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(MapFragment.this,
                    inRegion ? FullscreenAction.OFFLINE_SAVING_AVAILABLE
                            : FullscreenAction.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    /**
     * The visible flag is passed to updateOfflineModeButton as its second-state flag and stored as
     * the button's tag.
     */
    @Override
    public void onItemsVisibleChanged(MapBoxFragment map, boolean visible) {
        updateOfflineModeButton(visible);

        // Hints appear only while the map is user-visible. With offline mode on, no save running
        // and visible false, the deactivation hint is shown, or a long toast 125 dp from the top
        // once that hint is suppressed. With offline mode off, no save running and visible true,
        // the activation hint is shown, or a light vibration once suppressed.
        if (mapBoxFragment != null && mapBoxFragment.isUserVisible()) {
            OfflineModeSettings offlineModeSettings = new OfflineModeSettings(requireContext());
            DialogSettings dialogSettings = new DialogSettings(requireContext());

            if (!SaveOfflineService.isRunning() && offlineModeSettings.isOfflineModeEnabled() && !visible) {
                if (dialogSettings.shouldShowDialog("offline_mode_deactivation_hint_dialog")) {
                    String message = getString(R.string.alert_offlinemode_textandroid);
                    String positiveString = getString(R.string.offline_mode_deactivate);
                    String neutralString = getString(R.string.alert_okay_got_it);
                    String checkString = getString(R.string.notShowAnymore);
                    String title = getString(R.string.alert_offline_mode_activated);
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder().setMessage(message).setPositiveButton(positiveString)
                            .setNeutralButton(neutralString).setTitle(title).setCancelable(true)
                            .setCheckboxChecked(false).setCheckboxText(checkString).build();

                    // The tag routes the button result to onButtonClick, where a positive answer
                    // turns offline mode off.
                    showDialog(alertDialogFragment, "dialog_offline_mode_deactivate");
                } else {
                    String toastString = getString(R.string.alert_offlinemode_notification);
                    Toast toast = Toast.makeText(requireContext(), toastString, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPixelSize(requireContext(), 125));
                    toast.show();
                }
            } else if (!SaveOfflineService.isRunning() && !offlineModeSettings.isOfflineModeEnabled() && visible) {
                if (dialogSettings.shouldShowDialog("offline_mode_activation_hint_dialog")) {
                    String message = getString(R.string.alert_map_downloaded_text);
                    String positiveString = getString(R.string.activate);
                    String neutralString = getString(R.string.alert_okay_got_it);
                    String checkString = getString(R.string.notShowAnymore);
                    String title = getString(R.string.offline_mode_offline_maps_available);
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder().setMessage(message).setPositiveButton(positiveString)
                            .setNeutralButton(neutralString).setTitle(title).setCancelable(true)
                            .setCheckboxChecked(false).setCheckboxText(checkString).build();

                    // The tag routes the result to onButtonClick, where a positive answer turns
                    // offline mode on.
                    showDialog(alertDialogFragment, "dialog_offline_mode_activate");
                } else {
                    VibrationHelper.vibrateLight(getContext());
                }
            }
        }
    }

    /**
     * Deferred through runOnMap because zoom and visible bounds exist only once the map is ready.
     */
    private void refreshCamera(boolean animated) {
        runOnMap(map -> applyCameraState(animated, map));
    }

    private void applyCameraState(boolean animated, MapInteraction map) {
        updateCameraState(map.getZoom(), map.getVisibleBoundingBox(), animated);
    }

    /**
     * Shows move-to-content when it is enabled, the map child has a zoomed bounding box, and the
     * visible bounds do not overlap it; the scale view is hidden in that case. Fullscreen always
     * allows the scale, and the enabled flag is applied last. For example, enabled with disjoint
     * bounds outside fullscreen shows the button and hides the scale; the same state in fullscreen
     * shows both if the scale is enabled.
     */
    private void updateCameraState(double zoom, BoundingBox bounds, boolean animated) {
        BoundingBox zoomedBounds = mapBoxFragment != null ? mapBoxFragment.getZoomedBoundingBox() : null;

        boolean shouldShowScale;
        if (moveToContentEnabled && zoomedBounds != null && !GeoUtils.overlaps(bounds, zoomedBounds)) {
            // The animated flag is passed as 1 or 0, and the second argument chooses whether the
            // button is shown.
            moveToContentButton.setVisibleAnimated(animated ? 1 : 0, true);
            shouldShowScale = false;
        } else {
            moveToContentButton.setVisibleAnimated(animated ? 1 : 0, false);
            shouldShowScale = true;
        }

        if (fullscreen) {
            shouldShowScale = true;
        }
        updateScaleView(mapScaleViewEnabled && shouldShowScale);
    }

    private static void applyScaleView(boolean visible, MapInteraction map) {
        map.setScaleViewVisible(visible);
    }

    /**
     * Deferred until the map is ready; calls made before the map child exists are dropped.
     */
    private void updateScaleView(boolean visible) {
        runOnMap(map -> applyScaleView(visible, map));
    }

    /**
     * Move callbacks map to MAP_SCROLL_* and gesture callbacks to MAP_SCALE_*; in each one
     * mapFragmentListener is told before mapEventListener.
     */
    @Override
    public void onMoveBegin(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCROLL_BEGIN);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCROLL_BEGIN);
        }
    }

    @Override
    public void onMove(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCROLL);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCROLL);
        }
    }

    @Override
    public void onMoveEnd(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCROLL_END);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCROLL_END);
        }
    }

    @Override
    public void onGestureBegin(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCALE_BEGIN);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCALE_BEGIN);
        }
    }

    @Override
    public void onGesture(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCALE);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCALE);
        }
    }

    @Override
    public void onGestureEnd(MapBoxFragment map) {
        if (mapFragmentListener != null) {
            mapFragmentListener.onMapEvent(this, FullscreenAction.MAP_SCALE_END);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapEvent(this, FullscreenAction.MAP_SCALE_END);
        }
    }

    // --- Helper

    public void runOnMap(ResultListener<MapInteraction> listener) {
        // Public so hosts can reach the map; before the child exists the listener is silently
        // dropped, otherwise the child runs it when its map is ready.
        if (mapBoxFragment != null) {
            mapBoxFragment.whenMapReady(listener);
        }
    }

    /**
     * Applies one set of navigation options in a fixed order: map user-visibility, then each
     * non-null option, the camera re-evaluation, the padding, and finally the menu. A null option
     * field leaves the matching state unchanged.
     */
    public void applyNavigationOptions(SpeedDialOptions options, MenuConfig menuConfig) {
        // This flag drives the isUserVisible checks at the top of the button handlers and in
        // onItemsVisibleChanged.
        setMapUserVisible(options.enabled);

        if (options.fabVisible != null) {
            setBottomButtonsVisible(options.fabVisible, true);
        }
        if (options.title != null) {
            // The options' title value is used as the compass button's visibility, and iconRes
            // below as the tour planner's visibility.
            compassButton.setVisibility(options.title);
        }
        if (options.iconRes != null) {
            tourPlannerButton.setVisibility(options.iconRes);

            // Split-screen counts as portrait for button placement even when the device is in
            // landscape.
            final boolean isLandscape = LayoutBuilder.isLandscape(requireContext())
                    && !LayoutBuilder.isSplitScreen(requireActivity());

            // With the tour planner showing, the offline button's frame is placed beside it at the
            // top in landscape, with an end margin of its measured width minus 8 dp, or below it
            // overlapping by 16 dp in portrait.
            if (tourPlannerButton.getVisibility() != View.GONE) {
                FrameLayout offlineModeButtonParent = (FrameLayout) offlineModeButton.getParent();
                RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) offlineModeButtonParent.getLayoutParams();
                offlineModeButtonParent.setLayoutParams(frameLayoutParams);
                if (isLandscape) {
                    frameLayoutParams.topMargin = 0;
                    frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    frameLayoutParams.removeRule(RelativeLayout.BELOW);
                    frameLayoutParams.setMarginEnd(tourPlannerButton.getMeasuredWidth() - DisplayUtils.dpToPixelSize(requireContext(), 8.0f));
                } else {
                    frameLayoutParams.topMargin = -DisplayUtils.dpToPixelSize(requireContext(), 16.0f);
                    frameLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    frameLayoutParams.setMarginEnd(DisplayUtils.dpToPixelSize(requireContext(), 8.0f));
                    frameLayoutParams.addRule(RelativeLayout.BELOW, tourPlannerButton.getId());
                }
            } else {
                // Without the tour planner, the offline frame moves to the top with no end margin.
                FrameLayout offlineModeButtonParent = (FrameLayout) offlineModeButton.getParent();
                RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) offlineModeButtonParent.getLayoutParams();
                frameLayoutParams.topMargin = 0;
                offlineModeButtonParent.setLayoutParams(frameLayoutParams);
                frameLayoutParams.removeRule(RelativeLayout.BELOW);
                frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                frameLayoutParams.setMarginEnd(0);
            }
        }
        if (options.animated != null) {
            // animated, compassVisible and hidden set the scale view, the offline button and
            // move-to-content respectively, and each takes effect at once or through the
            // refreshCamera call below.
            mapScaleViewEnabled = options.animated;
            updateScaleView(mapScaleViewEnabled);
        }
        if (options.compassVisible != null) {
            offlineModeButtonEnabled = options.compassVisible;
            refreshOfflineModeButton();
        }
        if (options.hidden != null) {
            moveToContentEnabled = options.hidden;
        }

        // Runs after move-to-content has been updated, so the button and the scale view reflect
        // the new flag.
        refreshCamera(true);

        // The options' own margins array is changed in place. With a collapsed menu the menu
        // position is added to the bottom margin, for example 16 + 120 = 136, and -1 becomes just
        // the position, 120, instead of meaning "keep".
        final int[] margins = options.margins;
        int bottomMargin;
        if (menuConfig.collapsed) {
            if (margins[3] == -1) {
                bottomMargin = menuConfig.position;
            } else {
                bottomMargin = margins[3] + menuConfig.position;
            }
            margins[3] = bottomMargin;
        }

        // Replaced on every call, including with null, which turns the fullscreen override off.
        fullscreenPadding = options.offsets;

        // options.anchor is passed as the map-scale padding added to the map's top.
        applyPadding(margins[0], margins[1], margins[2], margins[3], options.anchor);

        // Objects.equals handles null, so the menu is rebuilt only when the resource actually
        // changes, including a change to or from no menu.
        if (!Objects.equals(options.menuRes, menuResId)) {
            menuResId = options.menuRes;
            updateMenuButton();
        }
    }

    private void setMapUserVisible(boolean visible) {
        mapBoxFragment.setUserVisible(visible);
    }

    /**
     * Outside fullscreen this stores and applies through the six-argument form. In fullscreen it
     * only stores the values (-1 keeps the old one) for the next exit and leaves the button layout
     * alone; the map padding changes only when fullscreenPadding is set, taking its entries and
     * falling back to the passed arguments where an entry is -1.
     */
    private void applyPadding(int start, int top, int end, int bottom, int mapScalePadding) {
        if (fullscreen) {
            if (start != -1) {
                paddingStart = start;
            }
            if (top != -1) {
                paddingTop = top;
            }
            if (end != -1) {
                paddingEnd = end;
            }
            if (bottom != -1) {
                paddingBottom = bottom;
            }
            if (mapScalePadding != -1) {
                additionalMapScalePadding = mapScalePadding;
            }
            if (fullscreenPadding != null) {
                if (fullscreenPadding[0] != -1) {
                    start = fullscreenPadding[0];
                }
                if (fullscreenPadding[1] != -1) {
                    top = fullscreenPadding[1];
                }
                if (fullscreenPadding[2] != -1) {
                    end = fullscreenPadding[2];
                }
                if (fullscreenPadding[3] != -1) {
                    bottom = fullscreenPadding[3];
                }
                mapBoxFragment.setPadding(start, top + mapScalePadding, end, bottom);
            }
            return;
        }

        applyPadding(start, top, end, bottom, mapScalePadding, true);
    }

    /**
     * With setComponentPadding true, the arguments are merged into the stored fields and the
     * stored values are used; false uses the arguments as given and leaves the fields untouched,
     * as toggleFullscreen needs. For example, stored top 20 with (-1, 50, -1, -1, 10, true) stores
     * top 50 and gives the map a top of 60.
     */
    private void applyPadding(int start, int top, int end, int bottom, int mapScalePadding, boolean setComponentPadding) {
        if (setComponentPadding) {
            if (start != -1) {
                paddingStart = start;
            }
            if (top != -1) {
                paddingTop = top;
            }
            if (end != -1) {
                paddingEnd = end;
            }
            if (bottom != -1) {
                paddingBottom = bottom;
            }
            if (mapScalePadding != -1) {
                additionalMapScalePadding = mapScalePadding;
            }
            start = paddingStart;
            top = paddingTop;
            end = paddingEnd;
            bottom = paddingBottom;
            mapScalePadding = additionalMapScalePadding;
        }

        // The button layout gets the padding without the map-scale addition.
        ViewAnimations.animatePadding(buttonLayout, start, top, end, bottom);

        // In fullscreen, non-(-1) fullscreenPadding entries replace the map padding; otherwise,
        // and without an override, the map gets the same sides as the buttons plus the scale
        // padding on top.
        if (fullscreen) {
            if (fullscreenPadding != null) {
                if (fullscreenPadding[0] != -1) {
                    start = fullscreenPadding[0];
                }
                if (fullscreenPadding[1] != -1) {
                    top = fullscreenPadding[1];
                }
                if (fullscreenPadding[2] != -1) {
                    end = fullscreenPadding[2];
                }
                if (fullscreenPadding[3] != -1) {
                    bottom = fullscreenPadding[3];
                }
                mapBoxFragment.setPadding(start, top + mapScalePadding, end, bottom);
                return;
            }
        }

        mapBoxFragment.setPadding(start, top + mapScalePadding, end, bottom);
    }

    private static void applyOfflineMode(boolean enable, MapInteraction mapInteraction) {
        mapInteraction.setOfflineMode(enable);
    }

    /**
     * Deferred until the map is ready, like the other map changes.
     */
    private void setOfflineModeOnMap(boolean enable) {
        runOnMap(map -> applyOfflineMode(enable, map));
    }

    /**
     * Each tracking mode gives its own icon; the tint is applied only while tracking and with an
     * attached context, and is cleared otherwise.
     */
    private void updateTrackingIcon(LocationTrackingMode trackingMode) {
        if (locationButton != null) {
            locationButton.setImageResource(trackingMode.getIconRes());
            if (trackingMode.isTracking() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), trackingMode.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
        }
    }

    /**
     * Marks onboarding as done by dialog tag: the Skyline and audio guide flags are set, and for
     * either buddy beacon tag the knowledge-page dialog key is suppressed. Other tags are ignored.
     */
    @Override
    public void onKnowledgePagesFinished(KnowledgePageDialogFragment fragment) {
        if ("dialog_skyline_onboarding".equals(fragment.getTag())) {
            onboardingPreferences.setOnboardingShown(true);
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(fragment.getTag()) ||
                "dialog_bubbybeacon_watching_knowledgepages".equals(fragment.getTag())) {
            DialogSettings dialogSettings = new DialogSettings(requireContext());
            dialogSettings.suppressDialog("buddybeacon_knowledgepages");
        } else if ("dialog_audioguide_onboarding".equals(fragment.getTag())) {
            audioGuidePreferences.setKnowledgePagesShown(true);
        }
    }

    /**
     * Reached from a page with the OPEN_FEATURE action: records the onboarding where there is a
     * flag and opens the feature. Skyline's analytics flag needs an attached activity, the build
     * flag and enabled analytics.
     */
    @Override
    public void onFeatureRequested(KnowledgePageDialogFragment fragment) {
        if ("dialog_skyline_onboarding".equals(fragment.getTag())) {
            onboardingPreferences.setOnboardingShown(true);
            startActivity(IntentFactory.createSkylineIntent(requireContext(), getActivity() != null
                    && getResources().getBoolean(R.bool.firebase__enabled)
                    && AnalyticsFacade.isAnalyticsEnabled(getActivity().getApplication())));
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(fragment.getTag())) {
            BuddyBeaconUtils.openBuddyBeaconWithList(this, null, true);
        } else if ("dialog_bubbybeacon_watching_knowledgepages".equals(fragment.getTag())) {
            BuddyBeaconUtils.openBuddyBeacon(this, true);
        } else if ("dialog_audioguide_onboarding".equals(fragment.getTag())) {
            audioGuidePreferences.setKnowledgePagesShown(true);
            getHostCallbacks().startActivityWithElements(AudioGuideFragment.create(), null);
        }
    }

    /**
     * On a device without support, a dialog lists the missing sensors. With support but without
     * both camera and location permission, nothing more happens here; onRequestPermissionsResult
     * reaches startSkylineWithLocation later once a result grants one.
     */
    private void startSkyline() {
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            // Check for permissions.
            if (LocationProvider.hasCameraPermission(this) && LocationProvider.hasLocationPermission(this)) {
                startSkylineWithLocation();
            }
        } else {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder()
                    .setTitle(getString(R.string.skyline_onboarding_notcompatible_message))
                    .setMessage(VECompatibilityCheck.getMissingSensorsMessage(requireContext(), getString(R.string.skyline_onboarding_notcompatible_description)))
                    .setPositiveButton(getString(R.string.close))
                    .setCancelableOnTouchOutside(true).build();
            showDialog(alertDialogFragment, "dialog_skyline_not_compatible");
        }
    }

    /**
     * Stops silently when location services are off, shows a short toast when no last known
     * location exists, and shows a dialog when the position is outside the region; only inside it
     * does the access check run.
     */
    private void startSkylineWithLocation() {
        // Check if location services are enabled.
        if (!LocationProvider.isLocationEnabled(requireContext())) {
            return;
        }

        final Location location = LocationProvider.getLastKnownLocation(requireContext());
        if (location == null) {
            Toast.makeText(requireContext(), getString(R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (GeoUtils.isOutsideRegion(requireContext(), GeoExtensionsKt.toApiLocation(location))) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder()
                    .setMessage(getString(R.string.alert_not_in_project_region))
                    .setPositiveButton(getString(R.string.close)).build();
            showDialog(alertDialogFragment, "dialog_skyline_outside_bounds");
        } else {
            checkSkylineAccess();
        }
    }

    /**
     * Access is decided asynchronously by the observer, which calls onSkylineAccessChecked with
     * the pro flag.
     */
    private void checkSkylineAccess() {
        MembershipGate.observeHasProUser(this, hasProUser -> onSkylineAccessChecked(hasProUser));
    }

    /**
     * Pro users, or any user when the destination app is enabled, get Skyline: directly once
     * onboarding was shown, or else through two pages whose last one has OPEN_FEATURE and leads to
     * onFeatureRequested. Others get the same pages without the feature action, plus an analytics
     * call. The null return serves as the Kotlin Unit result.
     */
    private Unit onSkylineAccessChecked(Boolean proUser) {
        boolean isAccessible = proUser || getResources().getBoolean(R.bool.destination_app__enabled);

        if (isAccessible) {
            if (onboardingPreferences.isOnboardingShown()) {
                boolean analyticsEnabled = getActivity() != null
                        && getResources().getBoolean(R.bool.firebase__enabled)
                        && AnalyticsFacade.isAnalyticsEnabled(getActivity().getApplication());
                startActivity(IntentFactory.createSkylineIntent(requireContext(), analyticsEnabled));
            } else {
                List<Config> configs = Arrays.asList(
                        new Config(HelpPage.SKYLINE),
                        new Config(HelpPage.SKYLINE_OFFLINE, ActionType.OPEN_FEATURE));
                NavigationHelper.showKnowledgePages(this, configs, "dialog_skyline_onboarding");
            }
        } else {
            List<Config> configs = Arrays.asList(
                    new Config(HelpPage.SKYLINE),
                    new Config(HelpPage.SKYLINE_OFFLINE));
            NavigationHelper.showKnowledgePageConfigs(this, configs);
            AnalyticsFacade.trackResume();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // && binds tighter than ||, so this reads as "camera result handled and camera granted, or
        // location result handled and location granted". When the first part is true the second
        // handlePermissionResult call does not run.
        if (LocationProvider.handlePermissionResult(requireContext(), requestCode, permissions, grantResults, R.string.skyline_no_camera_permission_description)
                && LocationProvider.hasCameraPermission(this)
                || LocationProvider.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
                && LocationProvider.hasLocationPermission(this)) {
            startSkylineWithLocation();
        }
    }
}

/*
 * Hosts the app's single-activity shell: a drawer whose header holds login, search, pro upgrade
 * and an organization logo, a bottom navigation bar, a shared map that can go fullscreen, and two
 * fragment containers, one for module content and one for overlays. Selections from the bottom
 * bar, the drawer menu and both header menus all go through the BottomBarNavigator.
 * selectBottomBarItem keeps the bar and its drawer mirror in step without triggering navigation
 * again. Module fragments call back through the host interfaces to push or pop fragments, show
 * overlays and toggle the map, and every map event is passed on to the registered map listeners.
 * User, purchase, version and tracking-setting changes decide what the header shows and which
 * startup dialog or paywall appears.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.AppDisplayHelper;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.viewmodel.MainViewModel;
import com.zendelix.showcase.viewmodel.UserViewModel3;
import com.zendelix.showcase.community.ProWelcomeFragment;
import com.zendelix.showcase.community.auth.ForceLoginFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.OverlayReceiver;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.animation.ViewAnimations;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.extensions.LiveDataExtensionsKt;
import com.zendelix.showcase.framework.extensions.UserUtils;
import com.zendelix.showcase.framework.navigation.BottomBarNavigator;
import com.zendelix.showcase.framework.navigation.MenuConfig;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.LocationTrackingMode;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.modules.ChristmasPresentDialog;
import com.zendelix.showcase.navigation.NavigationSupport;
import com.zendelix.showcase.purchase.BillingManager;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.purchase.SubscriptionLevel;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.settings.PaywallAppStart;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionInstall;
import com.zendelix.showcase.settings.VersionState;
import com.zendelix.showcase.settings.VersionUpdate;
import com.zendelix.showcase.splash.SplashFragment;
import com.zendelix.showcase.splash.SplashScreenReceiver;
import com.zendelix.showcase.tourplanner.TourPlanner;
import com.zendelix.showcase.trackrecorder.TrackRecordingController;
import com.zendelix.showcase.trackrecorder.TrackingSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * App main host activity.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener,
        NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.HostCallbacks,
        ModuleFragment.MapHost,
        ModuleFragment.NavigationHost,
        MapFragment.MapLoadListener,
        MapFragment.MapEventListener {
    /**
     * Fragment tag of the purchase progress dialog; showProgressDialog finds the dialog by this
     * tag, so at most one is attached and it can still be dismissed after the activity is
     * recreated.
     */
    private static final String TAG_DIALOG_IAP_PROGRESS = "tag_iap_progress_dialog";
    /**
     * Keys into the saved-state Bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_FRAGMENT_ADAPTER = "state_fragment_adapter";
    private static final String STATE_SELECTED_BOTTOM_BAR_ITEM = "state_selected_bottom_bar_item";
    private static final String STATE_TRANSLATION_BOTTOM_BAR = "state_translation_bottom_bar";

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigation;
    /**
     * Copy of the bottom navigation items inside the drawer header; selectBottomBarItem sets its
     * checked item together with the bar's.
     */
    private MenuLayout bottomMirrorMenu;
    private MenuLayout activitiesMenu;
    private StandardButton loginButton;
    private LinearLayout proMembershipLayout;
    private ImageView visualImage;
    private MapFragment mapFragment;
    /**
     * Map event listeners in registration order; addMapListener skips duplicates, and for
     * callbacks that stop at the first answer (createSnippetInfoWindow, onMapTapped,
     * onSnippetClicked, createMarkerInfoWindow) an earlier registered listener takes precedence.
     */
    private final List<MapFragment.MapEventListener> mapListeners = new ArrayList<>();

    /**
     * Owns the module fragments behind all attached menus and knows which item is current;
     * getHostActivity returns null until it is created in onCreate.
     */
    private BottomBarNavigator fragmentAdapter;

    /**
     * Routes the launch intent in onCreate and later intents in onNewIntent.
     */
    private IntentRouter intentRouter;

    /**
     * Vertical offset of the bottom bar in pixels: 0 when it is in view, the toolbar height when
     * it is pushed below the screen edge. It is saved so a recreated activity places the bar at
     * the same offset.
     */
    private int bottomBarTranslation;
    /**
     * Action mode started through startActionMode, kept so that any navigation can end it via
     * dismissActionMode.
     */
    private ActionMode actionMode;

    private MainViewModel mainViewModel;
    /**
     * Stays null unless both the community and the in-app purchase flags are on, which is why
     * onResume checks it before refreshing.
     */
    private BillingManager purchaseViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Apply theme
        applyAppTheme();

        // The theme is set before super.onCreate and before any view is inflated, so AppCompat and
        // the layout below are built with it; views created earlier would keep the previous theme.
        super.onCreate(savedInstanceState);

        // Apply global window style
        Window window = getWindow();
        // Status bar color and window style are applied before setContentView so the first drawn
        // frame already uses them.
        LayoutBuilder.setStatusBarColor(window, getApplicationContext());
        LayoutBuilder.applyWindowStyle(window, getApplicationContext());

        // Set layout
        setContentView(R.layout.activity_main);

        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // A fresh start uses offset 0, so the bar starts fully in view.
        bottomBarTranslation = savedInstanceState != null ? savedInstanceState.getInt(STATE_TRANSLATION_BOTTOM_BAR) : 0;

        // The map is looked up by its id in the activity layout and shared by every module; each
        // module only changes its options and fullscreen state.
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Accomodate header layout with status bar
        LinearLayout headerLayout = (LinearLayout) navigationView.getHeaderView(0);
        View statusBarPlaceholder = headerLayout.findViewById(R.id.status_bar_placeholder);
        // Sizes the placeholder at the top of the drawer header to the status bar height, so
        // header content starts below the status bar.
        statusBarPlaceholder.getLayoutParams().height = LayoutBuilder.getStatusBarHeight(this);

        bottomMirrorMenu = headerLayout.findViewById(R.id.header_layout_bottom_navigation_mirror_menu);
        // Both header menus send their selections to onNavigationItemSelected, the same handler as
        // the drawer menu and the bottom bar.
        bottomMirrorMenu.setOnNavigationItemSelectedListener(this);
        activitiesMenu = headerLayout.findViewById(R.id.header_layout_activities_menu);
        activitiesMenu.setOnNavigationItemSelectedListener(this);
        loginButton = headerLayout.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this::onLoginClick);
        visualImage = headerLayout.findViewById(R.id.image_view_visual);

        EditText searchEditText = headerLayout.findViewById(R.id.edit_text_start_search);
        searchEditText.setOnClickListener(this::onSearchClick);
        // Gaining focus is turned into a click, so the field opens the search screen instead of
        // accepting typing inside the drawer.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(searchEditText, v, hasFocus));

        // add Pro Membership Button
        proMembershipLayout = headerLayout.findViewById(R.id.btn_layout_start_pro_membership);
        Button proMembershipButton = headerLayout.findViewById(R.id.btn_start_pro_membership);
        proMembershipButton.setOnClickListener(this::onProButtonClick);

        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        applyBottomBarTint();
        // The saved offset is applied directly, without animation, so the bar does not slide on
        // recreation.
        bottomNavigation.setTranslationY(bottomBarTranslation);

        // Module fragments are placed in main_fragment_container, while overlays use a separate
        // container (see onAttached).
        fragmentAdapter = new BottomBarNavigator(this, getSupportFragmentManager(), R.id.main_fragment_container);
        fragmentAdapter.setNavigationListener(this);

        // The adapter knows the items of all three menus, so an id from any of them can be passed
        // to selectItem; when a menu's items change, refreshMenu redraws only the view that holds
        // that menu.
        fragmentAdapter.attachMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigation.getMenu());
        fragmentAdapter.attachMenu(R.menu.appbuilder__menu__main, navigationView.getMenu());
        fragmentAdapter.attachMenu(R.menu.appbuilder__menu__activities, activitiesMenu.getMenu());
        fragmentAdapter.setMenuItemListener(this::refreshMenu);

        if (savedInstanceState != null) {
            // On recreation the adapter restores its own state and the checked bottom bar item is
            // restored separately; -1 means no item was checked when the state was saved.
            fragmentAdapter.restoreState(savedInstanceState.getParcelable(STATE_FRAGMENT_ADAPTER), getClassLoader());
            // restore selected bottom bar item
            int selectedId = savedInstanceState.getInt(STATE_SELECTED_BOTTOM_BAR_ITEM, -1);
            if (selectedId != -1) {
                selectBottomBarItem(bottomNavigation.getMenu().findItem(selectedId));
            }
        }
        else {
            // Fresh start: the first bottom bar item is both opened in the adapter and marked as
            // checked in the bar and mirror menu.
            fragmentAdapter.selectItem(bottomNavigation.getMenu().getItem(0));
            selectBottomBarItem(bottomNavigation.getMenu().getItem(0));
        }

        // The user observer drives the drawer header through updateUserUi; the purchase observers
        // are only created when community is enabled as well.
        if (getResources().getBoolean(R.bool.community__enabled)) {
            UserViewModel3 viewModel = new ViewModelProvider(this).get(UserViewModel3.class);
            viewModel.getUser().observe(this, this::updateUserUi);

            if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
                purchaseViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
                // Purchase state drives the blocking progress dialog, and the availability stream
                // opens the welcome dialog once a pro level arrives.
                purchaseViewModel.observePurchaseState().observe(this, this::updatePurchaseProgress);
                purchaseViewModel.observeAvailability().observe(this, this::onProPurchased);
            }
        }

        intentRouter = new IntentRouter(this);
        // didShow becomes true when the activity was relaunched from recents or when the router
        // consumed the intent as a deep link or as a click action; the tests stop at the first
        // true one, so a relaunch from history never reaches the router.
        boolean didShow = false;
        if (IntentRouter.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || intentRouter.handleIntent(this, getIntent())
                || intentRouter.handleClickAction(this, getIntent())) {
            didShow = true;
        }

        if (!didShow) {
            AnalyticsTracker.trackScreenStart(this);
        }
        else {
            AnalyticsTracker.trackScreenStop(this);
        }

        // The startup work below runs only on a fresh start, not when the activity is recreated
        // with saved state, so installs, updates and app opens are counted once.
        if (savedInstanceState == null) {
            OAApplication.preloadData(this);
            // get billing status (Pro)
            PurchaseSettings.refreshFromServer(this);

            trackAppOpen();

            // No splash when an intent was routed; the tag check keeps a second splash from being
            // added when one is already attached.
            if (!didShow && getResources().getBoolean(R.bool.splash__enabled)) {
                if (getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") == null) {
                    SplashFragment.newInstance().show(getSupportFragmentManager(), "tag_splash_screen_dialog");
                }
            }
        }

        // Sets the track recorder alias once here; later setting changes arrive through
        // preferenceListener while the activity is started.
        updateTrackRecorderItem();
    }

    /**
     * Closes the drawer and opens the community module from the current module fragment; when
     * there is no current module, only the drawer closes.
     */
    private void onLoginClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        ModuleFragment hostFragment = getHostActivity();
        if (hostFragment != null) {
            NavigationHelper.showModule(hostFragment, "community");
        }
    }

    private void onSearchClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        startActivity(IntentFactory.createOpenSearchIntent(this));
    }

    /**
     * Static so it captures nothing but the field passed in; the performClick routes into
     * onSearchClick.
     */
    private static void onSearchFocusChanged(EditText editText, View v, boolean hasFocus) {
        if (hasFocus) {
            editText.performClick();
        }
    }

    /**
     * Records the menu as impression source before closing the drawer and opening the default
     * paywall from the current module.
     */
    private void onProButtonClick(View v) {
        AnalyticsFacade.trackSelection(AnalyticsFacade.ImpressionType.MENU);
        drawerLayout.closeDrawer(GravityCompat.START, true);
        NavigationHelper.showDefaultPaywall(this.getHostActivity());
    }

    /**
     * Called by the adapter when one of its menus changes; the menu is matched by identity against
     * the three attached menus and only that view is invalidated, other menus are ignored.
     */
    private void refreshMenu(Menu menu) {
        if (menu == bottomNavigation.getMenu()) {
            bottomNavigation.invalidate();
        }
        else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        }
        else if (menu == activitiesMenu.getMenu()) {
            activitiesMenu.invalidate();
        }
    }

    /**
     * Receives every user value from UserViewModel3, null when signed out. The pro section is
     * shown only for a signed-in user who is not pro and for whom upgrades are enabled; for
     * example, a signed-in user with no membership and upgrades enabled sees it and an impression
     * is tracked, while a pro or signed-out user does not. The login button is shown only when
     * signed out.
     */
    private void updateUserUi(@Nullable User user) {
        if (user != null) {
            // Update pro membership button
            if (user.getMembership() == null || !user.getMembership().isProUser()) {
                if (!PurchaseSettings.isProUpgradeEnabled(this)) {
                    proMembershipLayout.setVisibility(View.GONE);
                }
                else {
                    AnalyticsFacade.trackImpression(AnalyticsFacade.ImpressionType.MENU);
                    proMembershipLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                proMembershipLayout.setVisibility(View.GONE);
            }

            // Update header ui
            loginButton.setVisibility(View.GONE);
        }
        else {
            proMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        // Update crash reporter
        CrashReporter.setUser(user);

        // This branch resets the header visual, forces the login overlay when signed out, shows
        // the active organization's logo and registers the search module depending on facility
        // permissions.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            final RepositoryManager repositoryManager = RepositoryManager.instance(getApplicationContext());

            // set default value
            visualImage.setVisibility(View.GONE);
            // Defaults: 32dp padding on every side and a maximum height of 200dp; the image stays
            // hidden unless an active organization key is stored.
            int padding = DisplayUtils.dpToPixelSize(this, 32f);
            visualImage.setPadding(padding, padding, padding, padding);
            visualImage.setMaxHeight(DisplayUtils.dpToPixelSize(this, 200f));

            // Returning here skips the logo, the search registration and the preload until a user
            // is available.
            if (user == null) {
                // We need a user for this app
                showCommunityOverlay();
                return;
            }

            String activeOrganizationKey = repositoryManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
            if (activeOrganizationKey != null) {
                LogonOrganization activeOrganization = UserUtils.findLogonOrganization(user, activeOrganizationKey);

                // Clears the previous image first, so an organization without a logo shows an
                // empty view rather than the old logo.
                visualImage.setImageResource(0);
                visualImage.setVisibility(View.VISIBLE);

                // Loads the logo with alpha kept (ARGB_8888), at its original size, with low
                // priority and a cross-fade.
                if (activeOrganization != null && activeOrganization.getLogoId() != null) {
                    // load the logo of the active organization
                    OAGlide.with(this)
                            .load(OAImage.builder(activeOrganization.getLogoId())
                                    .alpha(true)
                                    .build())
                            .priority(Priority.LOW)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(visualImage);
                }
            }

            // check for active account (facility)
            Set<Permission> facilityPermissions = UserUtils.getPermissionsForType(user, OoiType.FACILITY);

            // enable poi search module
            com.fasterxml.jackson.databind.node.ObjectNode extras = (com.fasterxml.jackson.databind.node.ObjectNode) ObjectMappers.getSharedMapper().createObjectNode()
                    .set("parameters", ObjectMappers.getSharedMapper().createArrayNode()
                            .add(ObjectMappers.getSharedMapper().createObjectNode()
                                    .put("name", "type")
                                    .put("value", "facility")
                                    .put("type", "multiValue")));
            // The extras describe a search filter
            // {"parameters":[{"name":"type","value":"facility","type":"multiValue"}]}; the
            // "search" item is registered with it and enabled only when the user's facility
            // permissions contain VIEW_OF.
            fragmentAdapter.registerItem("search", extras, facilityPermissions.contains(Permission.VIEW_OF));

            // Preloads again once the header is set up for the signed-in user.
            OAApplication.preloadData(this);
        }
    }

    /**
     * PREPARING_PURCHASE shows the prepare message, FINISHING_PURCHASE the complete message, and
     * any other state, null included, dismisses the dialog; pleaseWait only fills the title
     * because the dialog is not shown in that case.
     */
    private void updatePurchaseProgress(BillingManager.PurchaseState state) {
        int titleResId;
        boolean visible;
        if (state == BillingManager.PurchaseState.PREPARING_PURCHASE) {
            visible = true;
            titleResId = R.string.alert_purchase_prepare;
        }
        else if (state == BillingManager.PurchaseState.FINISHING_PURCHASE) {
            visible = true;
            titleResId = R.string.alert_purchase_complete;
        }
        else {
            visible = false;
            titleResId = R.string.pleaseWait;
        }

        showProgressDialog(visible, titleResId, TAG_DIALOG_IAP_PROGRESS);

    }

    /**
     * Only PRO and PRO_PLUS open the welcome dialog; other levels and null are ignored.
     */
    private void onProPurchased(SubscriptionLevel subscriptionLevel) {
        if (subscriptionLevel == SubscriptionLevel.PRO || subscriptionLevel == SubscriptionLevel.PRO_PLUS) {
            ProWelcomeFragment.newInstance().show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered for the started lifetime and removed in onStop, so splash dismissals are
        // handled only while the activity is visible.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(foregroundListener, SplashScreenReceiver.getReceiverFilter());

        // keep the track recorder item in sync with the tracking settings
        TrackingSettings.registerListener(getApplicationContext(), preferenceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes purchase state each time the activity returns to the foreground.
        if (purchaseViewModel != null) {
            purchaseViewModel.refresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registrations made in onStart.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(foregroundListener);

        TrackingSettings.unregisterListener(getApplicationContext(), preferenceListener);
    }

    /**
     * Only in dark mode and when the bar is not inverted: the selected text color is compared with
     * black, and when the ratio is below 4.5:1 checked items are tinted white and other enabled
     * items use the regular bar text color. ColorStateList uses the first state set that matches,
     * so the checked entry has to stay first.
     */
    private void applyBottomBarTint() {
        Context context = getApplicationContext();
        if (LayoutBuilder.isDarkMode(context) && !context.getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            double contrastRatio = ColorUtils.contrastRatio(
                    ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected),
                    ContextCompat.getColor(context, R.color.oa_black));
            // tint icon and text color if the contrast is too low
            if (contrastRatio < 4.5) {
                int states[][] = new int[][] {new int[] {android.R.attr.state_checked}, new int[] {android.R.attr.state_enabled}};
                int colors[] = new int[] {ContextCompat.getColor(context, R.color.oa_white),
                        ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text)};

                bottomNavigation.setItemIconTintList(new ColorStateList(states, colors));
                bottomNavigation.setItemTextColor(new ColorStateList(states, colors));
            }
        }
    }

    /**
     * Records the app start: stores the current version, reports the version state to
     * MainViewModel, records one content reach aspect (install, update, otherwise a plain start),
     * queues a content reach sync, refreshes the display helper and logs the orientation, such as
     * "app_open_landscape_tablet" or "app_open_portrait_phone".
     */
    private void trackAppOpen() {
        RepositoryManager repositoryManager = RepositoryManager.instance(this);
        // check install / update state
        VersionInfo versionInfo = new VersionInfo(this);
        // Compares with the stored version and stores the new one, so it is called only from the
        // fresh-start path in onCreate.
        VersionState versionState = versionInfo.updateStoredVersion();
        mainViewModel.onVersionChanged(versionState);

        if (versionState instanceof VersionInstall) {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_INSTALLED);
        }
        else if (versionState instanceof VersionUpdate) {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_UPDATED);
        }
        else {
            repositoryManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_STARTED);
        }

        // trigger content reach queue
        repositoryManager.requestSync(Repository.Type.CONTENT_REACH);

        AppDisplayHelper appDisplayHelper = new AppDisplayHelper(this);
        appDisplayHelper.refresh();

        // track orientation (only app open)
        boolean isLandscape = LayoutBuilder.isLandscape(getApplicationContext());
        boolean isTablet = LayoutBuilder.isSplitScreen(this);

        AnalyticsFacade.trackOrientation("app_open_" + (isLandscape ? "landscape_" : "portrait_") + (isTablet ? "tablet" : "phone"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // flush content reach unless only the configuration changes
        if (!this.isChangingConfigurations()) {
            RepositoryManager.instance(this).getContentReach().flush();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents arriving at the running activity only go through handleIntent; the history and
        // click-action checks of onCreate are not repeated here.
        if (!intentRouter.handleIntent(this, intent)) {
            AnalyticsTracker.trackScreenStart(this);
        }
        else {
            AnalyticsTracker.trackScreenStop(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save state
        outState.putInt(STATE_TRANSLATION_BOTTOM_BAR, bottomBarTranslation);
        // Saves the bar offset, the adapter state and the id of the checked bottom bar item; when
        // several are checked the last one wins, and -1 is stored when none is checked.
        outState.putParcelable(STATE_FRAGMENT_ADAPTER, fragmentAdapter.saveState());
        Menu menu = bottomNavigation.getMenu();
        int selectedId = -1;
        for (int idx = 0; idx < menu.size(); idx++) {
            MenuItem item = menu.getItem(idx);
            if (item != null && item.isChecked()) {
                selectedId = item.getItemId();
            }
        }
        outState.putInt(STATE_SELECTED_BOTTOM_BAR_ITEM, selectedId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Order of back handling: an open drawer closes; otherwise an overlay gets the event and is
     * popped when it does not consume it; otherwise the current module gets it. When the module
     * does not consume it and the adapter back stack is empty, the app first returns to the first
     * bottom bar item, then the route planner may intercept unsaved changes, and only then the
     * default back leaves.
     */
    @Override
    public void onBackPressed() {
        // If menu will be opened, we should close it and no other action
        // should be performed after that
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
        }
        else if (isHostVisible()) {
            // overlay
            BaseFragment overlayFragment = getOverlayFragment();
            if (!overlayFragment.onBackPressed()) {
                popBackStack();
            }
        }
        else {
            ModuleFragment contentFragment = this.fragmentAdapter.getCurrentFragment();
            if (contentFragment == null) {
                super.onBackPressed();
            }
            else if (!contentFragment.onBackPressed()) {
                // without back stack go back to the first bottom bar item before leaving the app

                MenuItem firstItem = bottomNavigation.getMenu().getItem(0);
                // Example: on the third tab with an empty back stack, back selects the first tab;
                // back again on the first tab goes on to the exit path.
                if (fragmentAdapter.getBackStackCount() == 0 && firstItem != null && bottomNavigation.getSelectedItemId() != firstItem.getItemId()) {
                    // The listener stays attached here, so this call runs onNavigationItemSelected
                    // and really navigates.
                    bottomNavigation.setSelectedItemId(firstItem.getItemId());
                }
                else {
                    // show the route planner exit dialog if there are pending changes
                    TourPlanner tourPlanner = new ViewModelProvider(this).get(TourPlanner.class);
                    if (tourPlanner.isChanged()) {
                        Intent intent = new Intent();
                        intent.putExtra("show_exit_dialog", true);
                        // if the route planer navigation item does not exist the exit dialog will not be shown
                        if (startActivityForTag("route_planner", intent)) {
                            return;
                        }
                    }

                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Shared by the bottom bar, the drawer menu and the header menus. Returns true when the
     * adapter selected an item, which lets the bottom bar show the selection; false leaves it
     * unchanged.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // NavigationView / BottomBar
        drawerLayout.closeDrawer(GravityCompat.START, true);

        MenuItem selectedItem = fragmentAdapter.selectItem(item.getItemId());
        if (selectedItem != null) {
            dismissActionMode();
            // Only hides the map and its companion views from accessibility; the bar position is
            // handled by updateBottomBarPosition.
            setBottomBarVisible(false);
            // synchronise bottom bar visual
            selectBottomBarItem(selectedItem);

            return true;
        }
        return false;
    }

    /**
     * Ignores null items and items that are not part of the bottom bar, such as drawer-only
     * entries.
     */
    private void selectBottomBarItem(@Nullable MenuItem menuItem) {
        if (menuItem == null || bottomNavigation == null || bottomNavigation.getMenu().findItem(menuItem.getItemId()) == null) {
            return;
        }

        // detach the listeners so that the selection does not trigger navigation
        bottomNavigation.setOnNavigationItemSelectedListener(null);
        bottomNavigation.setSelectedItemId(menuItem.getItemId());
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // The drawer mirror menu is updated the same way, with its listener detached for the
        // change.
        if (bottomMirrorMenu != null) {
            bottomMirrorMenu.setOnNavigationItemSelectedListener(null);
            bottomMirrorMenu.setSelectedItemId(menuItem.getItemId());
            bottomMirrorMenu.setOnNavigationItemSelectedListener(this);
        }
    }

    @NonNull
    @Override
    public MenuConfig getNavigationConfig() {
        ModuleFragment fragment = fragmentAdapter.getCurrentFragment();

        // view content fragments
        AnalyticsFacade.trackScreen(null, fragment);

        // The position is a fixed 56dp converted to pixels, for example 168 px at a density of
        // 3.0.
        int toolbarSize = DisplayUtils.dpToPixelSize(this, 56f);
        boolean collapsed = !mapFragment.isFullscreen() && fragment != null && fragment.isBottomBarItem();
        updateBottomBarPosition(collapsed);

        MenuConfig config = MenuConfig.builder().
                setCollapsed(collapsed).
                setPosition(toolbarSize).
                build();
        SpeedDialOptions fragmentOptions;
        if (fragment != null) {
            fragmentOptions = fragment.getDefaultMapConfig();
        }
        else {
            // Without a current module the map gets the default speed-dial options.
            fragmentOptions = SpeedDialOptions.create(this);
        }
        mapFragment.applyNavigationOptions(fragmentOptions, config);

        // tint the status bar with the app bar color
        Window window = getWindow();
        if (window != null) {
            // 150 when the map is fullscreen, 225 when the module's speed dial is enabled,
            // otherwise 255 (opaque); the alpha is applied to a darkened app bar color.
            int alpha = mapFragment.isFullscreen() ? 150 : (fragmentOptions.enabled ? 225 : 255);
            window.setStatusBarColor(ColorUtils.withAlpha(
                    alpha,
                    ColorUtils.darken(ContextCompat.getColor(this, R.color.customer_colors__app_bar))));
        }

        return config;
    }

    @Override
    public void resetNavigation() {
        // Resetting navigation means opening the drawer.
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    /**
     * true puts the bar at offset 0 and unlocks the drawer; false moves it down by the toolbar
     * height and locks the drawer closed. The lock mode is left alone while an overlay is shown,
     * because onAttached and popToTag manage it then.
     */
    private void updateBottomBarPosition(boolean visible) {
        int toolbarSize = DisplayUtils.getToolbarHeight(this);
        if (visible) {
            bottomBarTranslation = 0;
            if (!isHostVisible()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        else {
            bottomBarTranslation = toolbarSize;
            if (!isHostVisible()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
        // Cancelling the running animation first makes quick successive calls end at the latest
        // target offset.
        bottomNavigation.animate().cancel();
        bottomNavigation.animate().translationY(bottomBarTranslation).start();
    }

    /**
     * Reads the theme resource of the application entry from the package manager; failing to find
     * its own package is rethrown, so onCreate fails instead of running without a theme.
     */
    private void applyAppTheme() {
        try {
            ApplicationInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            setTheme(info.theme);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * With enabled true a dialog is shown only if none with this tag exists; false or null
     * dismisses an existing one, otherwise nothing happens. The dialog cannot be cancelled by back
     * or by touching outside it.
     */
    private void showProgressDialog(@Nullable Boolean enabled, int titleRes, String tag) {
        AlertDialogFragment alertDialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (enabled != null && enabled) {
            if (alertDialog == null) {
                alertDialog = AlertDialogFragment.builder()
                        .setProgress(true)
                        .setMessage(getResources().getString(titleRes))
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .build();
                alertDialog.show(getSupportFragmentManager(), tag);
            }
        }
        else if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Adds the forced-login overlay only when it is not already on top. Popping with a null name
     * and POP_BACK_STACK_INCLUSIVE clears the whole back stack before the overlay is added.
     */
    private void showCommunityOverlay() {
        // Any other overlay type shown in the overlay container counts as no login overlay.
        ForceLoginFragment loginFragment = getOverlayFragment() instanceof ForceLoginFragment ? (ForceLoginFragment) getOverlayFragment() : null;
        if (loginFragment == null && FragmentExtensionsKt.isActivitySafe(this)) {
            // clear stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // show overlay
            onAttached(ForceLoginFragment.create());
        }
    }

    private BaseFragment getOverlayFragment() {
        // Returns null when the overlay container is empty, which isHostVisible relies on.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay);
    }

    /**
     * The track recorder item gets the short navigation title as alias when the recorder mode is
     * NAVIGATION, and null otherwise.
     */
    private void updateTrackRecorderItem() {
        if (!NavigationSupport.isNavigationEnabled(getApplicationContext())) {
            return;
        }

        // keep or clear the attached alias title
        TrackingSettings settings = new TrackingSettings(this);
        boolean isNavigationMode = settings.getRecorderMode() == TrackRecordingController.TemplateMode.NAVIGATION;
        String aliasTitle = isNavigationMode ? getString(R.string.nav_start_short) : null;
        fragmentAdapter.registerAlias("track_recorder", aliasTitle);
    }

    /**
     * Any change in the tracking preferences re-evaluates the alias; the listener is only
     * registered between onStart and onStop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> {
        if (NavigationSupport.isNavigationEnabled(getApplicationContext())) {
            updateTrackRecorderItem();
        }
    };
    /**
     * Listens for the splash dismissal broadcast and opens the startup dialogs unless the build is
     * a DMS app or a merged build is showing the login overlay.
     */
    private final SplashScreenReceiver foregroundListener = new SplashScreenReceiver() {

        @Override
        public void onDismissSplash() {
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                // don't show any dialog in DMS app
                return;
            }

            if (getResources().getBoolean(R.bool.viewranger_merge__enabled) && isHostVisible() && getOverlayFragment() instanceof ForceLoginFragment) {
                // don't show any dialogs while the login overlay is shown
                return;
            }

            showStartupDialogs();
        }
    };

    @Override
    public boolean startActivityForTag(String tag) {
        // Same as the two-argument form without an intent for the module.
        return startActivityForTag(tag, null);
    }

    @Override
    public boolean startActivityForTag(String tag, Intent intent) {
        // Selects a module item by type tag, handing the intent to the adapter. The bar is
        // synchronised only when the item is in the bar and not already checked, with its listener
        // detached to avoid a second navigation. Returns false when no item matches the tag.
        MenuItem selectedItem = fragmentAdapter.selectItemByType(tag, intent);
        if (selectedItem != null) {
            dismissActionMode();
            MenuItem barItem = bottomNavigation.getMenu().findItem(selectedItem.getItemId());
            // MenuActions are not necessarily bar items
            if (barItem != null && !barItem.isChecked()) {
                bottomNavigation.setOnNavigationItemSelectedListener(null);
                bottomNavigation.setSelectedItemId(barItem.getItemId());
                bottomNavigation.setOnNavigationItemSelectedListener(this);
            }
            return true;
        }

        return false;
    }

    @Override
    public void startActivityWithElements(ModuleFragment fragment,
            List<Pair<View, String>> elementPairs) {
        // Both transition entry points end in showFragment with no explicit tag, so the class name
        // becomes the back stack name.
        startActivityWithTransition(fragment, null, elementPairs);
    }

    @Override
    public void startActivityWithTransition(ModuleFragment fragment, Intent intent, List<Pair<View, String>> elementPairs) {
        showFragment(fragment, null, intent, elementPairs);
    }

    /**
     * Pushes a module fragment into the content container and adds a back stack entry. Nothing
     * happens for a null fragment or when the activity cannot take transactions. The map leaves
     * fullscreen first, and reordering is allowed for shared element transitions.
     */
    public void showFragment(@Nullable ModuleFragment fragment,
            @Nullable String tag,
            @Nullable Intent intent,
            @Nullable List<Pair<View, String>> elementPairs) {
        if (fragment == null || !FragmentExtensionsKt.isActivitySafe(this)) {
            return;
        }

        dismissActionMode();
        setMapEnabled(false);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);

        // shared element transition
        if (elementPairs != null && !elementPairs.isEmpty()) {
            for (Pair<View, String> pair : elementPairs) {
                // Pairs with a null view or a null name are skipped.
                if (pair != null && pair.first != null && pair.second != null) {
                    transaction.addSharedElement(pair.first, pair.second);
                }
            }
        }

        // embedded intent events
        if (intent != null) {
            // Intent extras go into the fragment's arguments under "intent_data"; arguments are
            // only set when there are extras, so a fragment without arguments keeps none
            // otherwise.
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            Bundle extras = IntentRouter.extrasWithIntentAction(intent);
            if (extras != null) {
                args.putBundle("intent_data", extras);
                fragment.setArguments(args);
            }
        }

        // The entry name defaults to the fragment class name, which popToTag can later target.
        String backStackTag = tag != null ? tag : fragment.getClass().getName();
        transaction.replace(R.id.main_fragment_container, fragment).addToBackStack(backStackTag).commit();
    }

    @Override
    public void popBackStack() {
        popToTag(null);
    }

    @Override
    public void close() {
        popBackStack();
    }

    /**
     * With a null tag one entry is popped; with a tag every entry above the named one is popped
     * and the named one stays on top (flags 0). Nothing happens when the back stack is empty.
     */
    @Override
    public void popToTag(String tag) {
        if (!FragmentExtensionsKt.isActivitySafe(this) || getSupportFragmentManager().getBackStackEntryCount() < 1) {
            return;
        }

        dismissActionMode();

        // overlay fragments do not manage the map
        boolean isOverlay = isHostVisible();
        // The overlay state is read before popping, because after the pop runs the container may
        // already be empty.
        if (!isOverlay) {
            setMapEnabled(false);
        }

        if (tag != null) {
            getSupportFragmentManager().popBackStack(tag, 0);
        }
        else {
            getSupportFragmentManager().popBackStack();
        }

        ModuleFragment rootFragment = this.getHostActivity();
        if (rootFragment != null) {
            // Asks the current module to hide its bottom bar after the pop is queued.
            rootFragment.hideBottomBar();
        }

        if (isOverlay) {
            // the overlay tag holds the drawer lock mode from before the overlay was shown
            BaseFragment topFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay);
            // popBackStack only queues the pop, so the container still holds the overlay being
            // removed; its tag is the lock mode string written in onAttached, which restores the
            // drawer to its state from before the overlay.
            int lockMode = Integer.parseInt(topFragment.getTag());
            drawerLayout.setDrawerLockMode(lockMode);

            Intent overlayReceiver = OverlayReceiver.dismissOverlayIntent(topFragment);
            // Tells receivers that this overlay is going away.
            LocalBroadcastManager.getInstance(this).sendBroadcast(overlayReceiver);
        }
    }

    @Override
    public void dismissDialogs() {
        // Pops exactly one entry, module or overlay, ending any action mode first; the map leaves
        // fullscreen only when no overlay is shown.
        dismissActionMode();
        if (FragmentExtensionsKt.isActivitySafe(this)) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (!isHostVisible()) {
                    setMapEnabled(false);
                }
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public boolean isTagOnTop(final String tag) {
        // Answered by asking the adapter to reselect the item of that type, returning its result.
        return reselectItemByType(tag, null);
    }

    public boolean reselectItemByType(@Nullable String type, @Nullable Intent intent) {
        return fragmentAdapter.reselectItemByType(type, intent);
    }

    @Override
    public boolean canGoBack() {
        // true while the splash screen dialog is shown
        return getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") != null;
    }

    // ---------------
    // Overlay Methods
    // ---------------

    @Override
    public boolean isHostVisible() {
        // An overlay counts as visible whenever the overlay container holds a fragment.
        return getOverlayFragment() != null;
    }

    @Override
    public void onAttached(@Nullable BaseFragment hostableFragment) {
        // Shows a fragment in the overlay container above the module content, after broadcasting
        // that it is shown. The lock mode is read while the transaction is built, before the
        // drawer is locked below; swapping these steps would store the locked mode and leave the
        // drawer locked after the overlay closes. The entry has no name, so popToTag cannot target
        // it by name.
        if (hostableFragment == null || !FragmentExtensionsKt.isActivitySafe(this)) {
            return;
        }

        dismissActionMode();
        Intent overlayReceiver = OverlayReceiver.showOverlayIntent(hostableFragment);
        LocalBroadcastManager.getInstance(this).sendBroadcast(overlayReceiver);

        // the current drawer lock mode is stored as the fragment tag
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container_overlay,
                        hostableFragment,
                        Integer.toString(drawerLayout.getDrawerLockMode(GravityCompat.START)))
                .addToBackStack(null);

        // defined enter transitions -> no default action
        if (hostableFragment.getEnterTransition() == null) {
            // A fade is used only when the fragment has no enter transition of its own.
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        transaction.commit();

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setBottomBarVisible(false);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // A newer mode replaces the stored one.
        actionMode = this.startSupportActionMode(callback);
        return actionMode;
    }

    public void dismissActionMode() {
        // Calls after the first do nothing, since the field is cleared.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Returns the adapter's current module fragment, or null before the adapter exists.
     */
    @Override
    public ModuleFragment getHostActivity() {
        // fragment adapter manages the current selected item
        return fragmentAdapter != null ? fragmentAdapter.getCurrentFragment() : null;
    }

    // Startup dialogs
    public void showStartupDialogs() {
        // Shows at most one startup dialog per call, in the order tutorial, survey, Christmas
        // present and finally an app-start paywall once the user arrives. The start count goes up
        // on every call, before any check.
        DialogSettings dialogSettings = new DialogSettings(getApplicationContext());
        dialogSettings.incrementAppStartCount();
        // Page order: route planner (optional), maps, track recorder (optional), navigation
        // tutorial (optional), page 1, page 4. The last entry is replaced by the same page with
        // LOGIN_WITH_REDIRECT; since page 4 is always added last it always carries the login
        // action, for example maps, page 1, page 4 with login when every option is off.
        if (dialogSettings.shouldShowDialog("tutorial_wizard_dialog")) {
            ModuleFragment activeModule = getHostActivity();

            List<KnowledgePageFragment.Config> configs = new ArrayList<>();
            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.WIZARD_PAGE2));
            }
            configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.WIZARD_MAPS));
            if (getResources().getBoolean(R.bool.track_recorder__enabled)) {
                configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.WIZARD_PAGE3));
            }
            if (NavigationSupport.isNavigationEnabled(getApplicationContext())) {
                configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.NAVIGATION_TUTORIAL_PAGE_3));
            }
            configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.WIZARD_PAGE1));
            configs.add(new KnowledgePageFragment.Config(NavigationHelper.HelpPage.WIZARD_PAGE4));
            // attach login action to last page
            KnowledgePageFragment.Config lastPage = configs.remove(configs.size() - 1);
            configs.add(new KnowledgePageFragment.Config(lastPage.getName(), KnowledgePageFragment.ActionType.LOGIN_WITH_REDIRECT));

            NavigationHelper.showKnowledgePages(activeModule, configs, "tag_tutorial_wizard_dialog");
            // Suppressed after showing, so the wizard is offered once.
            dialogSettings.suppressDialog("tutorial_wizard_dialog");
        }
        else if (dialogSettings.shouldShowSurvey(getApplicationContext())) {
            // Resources are looked up by name and 0 is taken as missing; the survey needs its URL,
            // the header picture is optional.
            int surveyUrlResourceId = ResourceUtils.getResourceId(this.getApplicationContext(), "survey__url", "string");
            int surveyPictureResourceId = ResourceUtils.getResourceId(this.getApplicationContext(), "survey__header", "drawable");

            if (surveyUrlResourceId != 0 && this.getString(surveyUrlResourceId) != null) {
                Bundle extras = new Bundle();
                extras.putString("url", this.getString(surveyUrlResourceId));

                KnowledgePageSnippet.Builder surveyKnowledgePageBuilder = ((KnowledgePageSnippet.Builder) KnowledgePageSnippet.builder())
                        .title(this.getString(R.string.popup_survey_title))
                        .teaserTitle(this.getString(R.string.popup_survey_title))
                        .teaserText(this.getString(R.string.popup_survey_text));
                if (surveyPictureResourceId != 0) {
                    surveyKnowledgePageBuilder.teaserImage(IdObject.builder()
                            .id(ResourceUtils.getResourceUri(this.getApplicationContext(), surveyPictureResourceId)).build());
                }

                // Without a current module nothing is shown, though the start count was already
                // raised.
                ModuleFragment activeModule = getHostActivity();
                if (activeModule != null) {
                    NavigationHelper.showKnowledgePage(activeModule, new KnowledgePageFragment.Config(
                            NavigationHelper.HelpPage.MANUAL,
                            KnowledgePageFragment.ActionType.OPEN_SURVEY,
                            null, extras, surveyKnowledgePageBuilder.build()));
                }
            }
        }
        else if (ChristmasPresentDialog.shouldShow(getApplicationContext())) {
            ModuleFragment activeModule = getHostActivity();
            if (activeModule != null) {
                activeModule.showDialog(ChristmasPresentDialog.newInstance(), ChristmasPresentDialog.class.getName());
            }
        }
        else {
            // Hands the user LiveData to observeOnce with handleUserLoaded as the callback, which
            // checks the app-start paywall.
            LiveDataExtensionsKt.observeOnce(
                    new ViewModelProvider(this).get(UserViewModel3.class).getUser(),
                    this, this::handleUserLoaded);
        }
    }

    private void handleUserLoaded(User user) {
        checkProMembershipPrompt(user);
    }

    private void checkProMembershipPrompt(User user) {
        // No paywall prompt without a signed-in user.
        if (user == null) {
            return;
        }

        PaywallAppStart paywallSettings = new PaywallAppStart(this);
        if (paywallSettings.shouldShowPaywall(user)) {
            // The showing is recorded before the paywall opens.
            paywallSettings.recordPaywallShown();

            NavigationHelper.showAppStartPaywall(getHostActivity());
        }
    }

    @Override
    public void setMapEnabled(boolean enabled) {
        // Toggles only when the fullscreen state differs from the request, so repeated calls with
        // the same value do nothing; "enabled" here means fullscreen.
        if (mapFragment != null && mapFragment.isFullscreen() != enabled) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public boolean isMapReady() {
        // Reports whether the map is present and fullscreen.
        return mapFragment != null && mapFragment.isFullscreen();
    }

    @Override
    public void requestMapResult(@NonNull ResultListener<MapBoxFragment.MapInteraction> listener) {
        // Hands the listener to the map, which runs it against the map.
        mapFragment.runOnMap(listener);
    }

    @Override
    public void addMapListener(@NonNull MapFragment.MapEventListener listener) {
        // A listener that is already registered is not added again, so each one gets every event
        // once.
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    @Override
    public void removeMapListener(MapFragment.MapEventListener listener) {
        // Removing a listener that is not registered leaves the list unchanged.
        mapListeners.remove(listener);
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
        // Only changes accessibility importance: true makes the map, the elevation profile and the
        // current module's map snippet readable, false hides them with their descendants. The bar
        // itself is not moved.
        int importantForAccessibility = visible ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(importantForAccessibility);
        }

        View elevationProfileView = this.findViewById(R.id.elevation_profile_view);
        if (elevationProfileView != null) {
            elevationProfileView.setImportantForAccessibility(importantForAccessibility);
        }

        // The snippet is looked up only while the module is added, since a child fragment manager
        // needs an attached fragment.
        if (this.getHostActivity() != null && this.getHostActivity().isAdded()) {
            Fragment activeSnippetFragment = this.getHostActivity().getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (activeSnippetFragment != null && activeSnippetFragment.getView() != null) {
                activeSnippetFragment.getView().setImportantForAccessibility(importantForAccessibility);
            }
        }
    }

    /**
     * This and the other void map callbacks below pass the event to every listener in registration
     * order and return nothing.
     */
    @Override
    public void onInRegionChanged(MapFragment fragment, boolean withinRegion) {
        // notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onInRegionChanged(fragment, withinRegion);
        }
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.FullscreenAction action) {
        // notify listeners
        for (MapFragment.MapEventListener listener : mapListeners) {
            // Listeners hear the event first; only a fullscreen change then recomputes the
            // navigation config, which moves the bar and retints the status bar.
            listener.onMapEvent(fragment, action);
        }

        switch (action) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                getNavigationConfig();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSnippetTapped(MapFragment fragment, OoiSnippet snippet) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onSnippetTapped(fragment, snippet);
        }
    }

    @Override
    public boolean onSnippetClicked(MapFragment fragment, OoiSnippet snippet, LatLng point) {
        // default: ask attached fragments (listener), false as soon as one of them returns false
        for (MapFragment.MapEventListener listener : mapListeners) {
            // The first listener returning false vetoes and later listeners are not asked; with no
            // listeners the result is true.
            if (!listener.onSnippetClicked(fragment, snippet, point)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSnippetMoved(MapFragment fragment, OoiSnippet snippet, LatLng from, LatLng to) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onSnippetMoved(fragment, snippet, from, to);
        }
    }

    @Override
    public void onMultiSnippetsTapped(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onMultiSnippetsTapped(fragment, location, snippets);
        }
    }

    @Override
    public void onSegmentTapped(MapFragment fragment, Segment segment, LatLng location) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onSegmentTapped(fragment, segment, location);
        }
    }

    @Override
    public void onSnippetLongPressed(MapFragment fragment, OoiSnippet snippet) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onSnippetLongPressed(fragment, snippet);
        }
    }

    @Override
    public void onMultiSnippetsLongPressed(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onMultiSnippetsLongPressed(fragment, location, snippets);
        }
    }

    @Override
    public void onSegmentLongPressed(MapFragment fragment, Segment segment, LatLng point) {
        // Passed to every listener like the other void callbacks.
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onSegmentLongPressed(fragment, segment, point);
        }
    }

    @Override
    public View createSnippetInfoWindow(MapFragment fragment, OoiSnippet snippet) {
        // default: ask attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            // The first non-null view in registration order is used; null when no listener
            // supplies one.
            View view = listener.createSnippetInfoWindow(fragment, snippet);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onInfoWindowClicked(MapFragment fragment, OoiSnippet snippet) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onInfoWindowClicked(fragment, snippet);
        }
    }

    @Override
    public void onInfoWindowClosed(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragment.MapEventListener listener : mapListeners) {
            // Passed to every listener like the other void callbacks.
            listener.onInfoWindowClosed(fragment, snippet);
        }
    }

    @Override
    public void onInfoWindowLongClicked(MapFragment fragment, OoiSnippet snippet) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onInfoWindowLongClicked(fragment, snippet);
        }
    }

    @Override
    public boolean onMapTapped(MapFragment fragment, LatLng point) {
        // default: notify attached fragments (listener) until one is able to handle the
        // click event with consume == true
        for (MapFragment.MapEventListener listener : mapListeners) {
            // Stops at the first listener that consumes the tap; false when none does or the list
            // is empty.
            if (listener.onMapTapped(fragment, point)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTrackedLocationChanged(MapFragment fragment, Location location) {
        // attached fragments
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onTrackedLocationChanged(fragment, location);
        }
    }

    @Override
    public void onMarkerInfoWindowTapped(MapFragment fragment, String id, Marker marker) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onMarkerInfoWindowTapped(fragment, id, marker);
        }
    }

    @Override
    public View createMarkerInfoWindow(MapFragment fragment, String id, Marker marker) {
        // default: ask attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            // As with snippet info windows, the first non-null view wins and null means no
            // listener provided one.
            View view = listener.createMarkerInfoWindow(fragment, id, marker);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onMarkerTapped(MapFragment fragment, String id, Marker marker) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onMarkerTapped(fragment, id, marker);
        }
    }

    @Override
    public void onMarkerSelected(MapFragment fragment, String id, Marker marker) {
        // default: notify attached fragments (listener)
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onMarkerSelected(fragment, id, marker);
        }
    }

    @Override
    public void onTrackingModeChanged(MapFragment fragment, LocationTrackingMode trackingMode) {
        // attached fragments
        for (MapFragment.MapEventListener listener : mapListeners) {
            listener.onTrackingModeChanged(fragment, trackingMode);
        }
    }

    // --------------------------
    // MapFragment.MapLoadListener
    // --------------------------

    @Override
    public void onMapLoadStarted() {
        // When the map starts loading, the current module shows its map fragment.
        ModuleFragment fragment = this.fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.showMapFragment();
        }
    }

    @Override
    public void onMapLoadFinished() {
        // When loading finishes, the current module pops its child fragment.
        ModuleFragment fragment = this.fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.popChildFragment();
        }
    }

    // --------------------------
    // Custom helper methods
    // --------------------------

    public void showAppMenuToast() {
        // Shows the long toast, then pulses the bottom bar when it exists.
        Toast.makeText(this, R.string.AppMenuBar_Toast, Toast.LENGTH_LONG).show();

        // alert the user to the presence of the bottom navigation
        if (bottomNavigation != null) {
            ViewAnimations.pulse(bottomNavigation);
        }
    }
}

/*
 * Runs the skyline screen: it reads the launch settings, starts the analytics and the height and
 * label tile caches, and wires the camera view, the transparent GL surface, the renderer, the
 * orientation provider and the marker controller together. onResume and onPause drive
 * startVirtualEye and stopVirtualEye, which start and stop these parts and hold every Rx
 * subscription in one list. Marker updates and sampled orientation changes both lead to
 * updateLabels, which asks the marker controller for the view models around the current heading
 * and hands them to the renderer. The buttons close the screen, take a screenshot or open the
 * filter dialog, whose choice is written back to the marker controller.
 */
package com.zendelix.skyline.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.zendelix.cache.ElevationService;
import com.zendelix.location3.Place;
import com.zendelix.skyline.Analytics;
import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.R;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.VECompatibilityCheck;
import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.loading.VELoadingChecker;
import com.zendelix.skyline.main.drawer.VEDrawer;
import com.zendelix.skyline.main.drawer.VEDrawerDefault;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.opengl.VERJSurfaceView;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.misc.VEUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineCompassOnlyOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineCompassWithGyroOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineDebugOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineGyroOrientationProvider;
import com.zendelix.tilecache.LabelTileManager;
import com.zendelix.util.AngleMath;
import com.zendelix.util.Cancellable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

/**
 * The skyline screen: the camera preview with the labels of the peaks, places and waters around
 * the user drawn over it, turned with the device. Opened from the map with the launch settings.
 */
public class VEMainActivity extends BaseActivity implements OnLabelTouchedListener {

    /** Radius around the user in which labels are loaded and shown, in metres. */
    public static final int RADIUS = 30000;

    /**
     * Key under which createIntent stores the launch settings bundle and onCreate reads it back.
     */
    private static final String EXTRA_LAUNCH_CONFIG = "skyline_launch_config";

    /** Label ranks of the filter entries, in list order; POIs follow as the last entry. */
    private static final int[] FILTER_RANKS = {1, 2, 3};

    private VECameraView cameraView;
    private VERJSurfaceView surfaceView;
    private RJRenderer renderer;
    private SkylineAbstractOrientationProvider orientationProvider;
    private VEMarkerController markerController;
    private VELoadingChecker loadingChecker;
    private VEDrawer drawer;
    private View loadingWrapper;
    private TextView loadingText;

    /**
     * Every subscription of one start is collected here so stopVirtualEye can end them together;
     * an RxJava SubscriptionList cannot be reused once unsubscribed, so startVirtualEye makes a
     * new one.
     */
    private SubscriptionList subscriptions = new SubscriptionList();
    /**
     * Cancellable and subscription of the latest updateLabels request only; a newer request
     * cancels and replaces both.
     */
    private Cancellable placementCancellable;
    private Subscription placementSubscription;
    /**
     * Makes repeated start and stop calls do nothing, and lets the placement callback drop results
     * that arrive after a stop.
     */
    private boolean running = false;

    public static Intent createIntent(Context context, SkylineLaunchConfig config) {
        Intent intent = new Intent(context, VEMainActivity.class);
        intent.putExtra(EXTRA_LAUNCH_CONFIG, config.toBundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings must be read first, because the analytics check on the next line takes its
        // flag from them.
        UserSettings.getInstance().readConfigBundle(getIntent().getBundleExtra(EXTRA_LAUNCH_CONFIG));
        if (UserSettings.getInstance().isFirebaseAnalyticsEnabled()) {
            Analytics.initialize(getApplication());
        }
        Analytics.userEnteredSkyline();
        // height and label tiles are loaded and cached with the app's context
        ElevationService.getInstance().init(this);
        LabelTileManager.getInstance().initialize(this);

        setContentView(R.layout.activity_ve_main);
        cameraView = findViewById(R.id.ve_camera_view);
        surfaceView = findViewById(R.id.ve_surface_view);
        loadingWrapper = findViewById(R.id.loading_wrapper);
        loadingText = findViewById(R.id.ve_loading_text);

        cameraView.init();
        surfaceView.init(cameraView, this);
        // Transparent so the camera preview under the GL surface shows through around the labels.
        surfaceView.setTransparent(true);

        // Built before the renderer and the compass view, which both take this provider.
        orientationProvider = createOrientationProvider();
        markerController = new VEMarkerController(this);
        loadingChecker = new VELoadingChecker(this);
        renderer = new RJRenderer(this, surfaceView, orientationProvider, cameraView, markerController);
        surfaceView.setSurfaceRenderer(renderer);
        // The renderer also receives the surface's touches, which is how taps on labels are found.
        surfaceView.setOnTouchListener(renderer);

        ((VECompassView) findViewById(R.id.ve_compass_view)).setOrientationProvider(orientationProvider);
        drawer = new VEDrawerDefault(this, (ViewGroup) findViewById(R.id.ve_drawer_container));
        // The drawer stays hidden until the marker controller emits a target.
        drawer.dismiss();

        findViewById(R.id.ve_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ve_screenshot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });
        findViewById(R.id.ve_filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
    }

    /**
     * The debug setting may name a provider; otherwise the gyroscope helps the compass when the
     * device has one.
     */
    private SkylineAbstractOrientationProvider createOrientationProvider() {
        // Choice by the debug setting: "debug" and "gyro" are taken even on a device without a
        // gyroscope, because they are checked before hasGyroscope; "compass" or a missing
        // gyroscope gives compass only; any other value, null included, gives compass with
        // gyroscope.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        String choice = DebugSettings.getInstance().getOrientationProvider(this);
        if ("debug".equals(choice)) {
            return new SkylineDebugOrientationProvider(sensorManager, this);
        } else if ("gyro".equals(choice)) {
            return new SkylineGyroOrientationProvider(sensorManager, this);
        } else if ("compass".equals(choice) || !VECompatibilityCheck.hasGyroscope(this)) {
            return new SkylineCompassOnlyOrientationProvider(sensorManager, this);
        }
        return new SkylineCompassWithGyroOrientationProvider(sensorManager, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        // Started after the surface resumes; onPause runs the reverse order, stopping everything
        // before the surface pauses.
        startVirtualEye();
    }

    @Override
    protected void onPause() {
        stopVirtualEye();
        surfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The renderer is destroyed before the activity's own teardown.
        renderer.destroy();
        super.onDestroy();
    }

    /**
     * Starts camera, sensors, rendering and the loading of the places around the user.
     */
    public void startVirtualEye() {
        if (running) {
            return;
        }
        running = true;
        // The old list was unsubscribed in stopVirtualEye and would end any subscription added to
        // it at once.
        subscriptions = new SubscriptionList();

        cameraView.start();
        orientationProvider.start();
        renderer.start();

        subscriptions.add(loadingChecker.LoadingMessages().subscribe(new Action1<String>() {
            @Override
            public void call(String message) {
                loadingText.setText(message);
            }
        }, ignoreError()));
        subscriptions.add(loadingChecker.checkforErrors(new Cancellable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> errors) {
                        showLoadingErrors(errors);
                    }
                }, ignoreError()));
        // The spinner goes away only on true; false leaves the loading view shown.
        subscriptions.add(markerController.start()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean loaded) {
                        if (loaded) {
                            hideLoadingSpinner();
                        }
                    }
                }, ignoreError()));
        // Both streams are merged as Object so one subscriber lays out the labels; sample lets at
        // most one orientation change through each 200 ms, while every marker update comes
        // through.
        subscriptions.add(Observable.merge(markerController.getUpdatedObservable(),
                        orientationProvider.getObservable().sample(200, TimeUnit.MILLISECONDS).cast(Object.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        updateLabels();
                    }
                }, ignoreError()));
        // A null target closes the drawer, any other place opens it.
        subscriptions.add(markerController.getDrawerObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Place>() {
                    @Override
                    public void call(Place target) {
                        updateDrawer(target);
                    }
                }, ignoreError()));
    }

    /**
     * Stops everything startVirtualEye started, for example while a screenshot is shown.
     */
    public void stopVirtualEye() {
        if (!running) {
            return;
        }
        running = false;
        // Ending the subscriptions first means no callback reaches views or the renderer while the
        // sources below are stopped.
        subscriptions.unsubscribe();
        // A placement still being computed is cancelled so its result is not used.
        if (placementCancellable != null) {
            placementCancellable.cancel();
        }
        markerController.stop();
        orientationProvider.stop();
        cameraView.stop();
        renderer.stop();
    }

    public void hideLoadingSpinner() {
        loadingWrapper.setVisibility(View.GONE);
    }

    private void showLoadingErrors(List<String> errors) {
        // No errors leaves the loading text as it is.
        if (errors == null || errors.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String error : errors) {
            // "gps" and "height" map to their own messages and any other error to the label
            // message; ["gps", "x"] gives the GPS message, a line break, then the label message.
            int id = "gps".equals(error) ? R.string.skyline_error_gps
                    : "height".equals(error) ? R.string.skyline_error_height : R.string.skyline_error_labels;
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(id));
        }
        loadingText.setText(text);
    }

    /**
     * Lays the labels out again for the current heading, a screen width to each side of it, once
     * the heading moved a quarter of the view or the places changed.
     */
    private void updateLabels() {
        Float fov = renderer.getScaledFov();
        int width = renderer.getViewportWidth();
        int height = renderer.getViewportHeight();
        // Nothing is laid out until the renderer has a field of view and a viewport of positive
        // size, as before the surface exists.
        if (fov == null || fov.isNaN() || width <= 0 || height <= 0) {
            return;
        }
        double verticalFov = Math.toRadians(fov);
        // Horizontal field of view from the vertical one and the aspect ratio: 60° vertical on
        // 1080×1920 gives 2·atan(tan 30°·0.5625) ≈ 36°.
        double horizontalFov = 2 * Math.atan(Math.tan(verticalFov / 2) * width / height);
        double azimuth = orientationProvider.getTrueNorthAzimuth();

        // NaN means no layout was made yet, so the turn check is skipped and a layout always
        // follows.
        double current = renderer.getCurrentViewModelsAzimuth();
        if (!Double.isNaN(current)) {
            double turned = AngleMath.normalizeRadians(azimuth - current);
            // The smaller of turned and 2π − turned is the shorter way round, so 350° of turn
            // counts as 10°; with a 36° view, a new layout starts only after a turn of 9° or more.
            if (Math.min(turned, 2 * Math.PI - turned) < horizontalFov / 4) {
                return;
            }
        }
        // Three view widths, capped at the full circle: 36° gives 108°, from 54° left to 54° right
        // of the heading; any view over 120° gives the whole circle.
        double spread = Math.min(2 * Math.PI, 3 * horizontalFov);
        if (placementCancellable != null) {
            placementCancellable.cancel();
        }
        placementCancellable = new Cancellable();
        // Stored before the result arrives, so later calls measure the turn from this request and
        // do not start it again.
        renderer.setCurrentViewModelsAzimuth(azimuth);
        if (placementSubscription != null) {
            // The previous placement subscription is taken off the list so the list does not grow
            // with every layout.
            subscriptions.remove(placementSubscription);
        }
        // width / horizontalFov is pixels per radian: 1080 px over 0.628 rad is about 1719.
        placementSubscription = markerController.getViewModels(azimuth, azimuth - spread / 2, spread, width / horizontalFov, placementCancellable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<Double, Collection<VEBaseMarkerViewModel>>>() {
                    @Override
                    public void call(Pair<Double, Collection<VEBaseMarkerViewModel>> result) {
                        // Results after a stop are dropped; the models are copied into a new list
                        // before they reach the renderer.
                        if (result != null && running) {
                            renderer.setModels(new ArrayList<>(result.second));
                        }
                    }
                }, ignoreError());
        subscriptions.add(placementSubscription);
    }

    private void updateDrawer(Place target) {
        if (target == null) {
            drawer.dismiss();
            return;
        }
        drawer.init(target);
        // Distance and direction are filled in only once the user position is known.
        if (markerController.getUserPos() != null) {
            drawer.update(markerController.getUserPos(), target, true);
        }
    }

    private void takeScreenshot() {
        // A screenshot already underway is not started again.
        if (renderer.getScreenshot()) {
            return;
        }
        // The rotation stays locked and the loading view shown while the screenshot is taken.
        VEUtils.disableRotation(this);
        loadingWrapper.setVisibility(View.VISIBLE);
        renderer.setScreenshot(true);
        Analytics.userTookSkylinePhoto();
    }

    /**
     * Label ranks and POIs can be switched off; the choice is applied when the dialog closes.
     */
    private void showFilterDialog() {
        // The names must match the checked list built below: one entry for each rank of
        // FILTER_RANKS in order, then POIs.
        final ArrayList<String> names = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.skyline_filter_names)));
        final ArrayList<Boolean> checked = new ArrayList<>();
        for (int rank : FILTER_RANKS) {
            checked.add(markerController.getLoadLabelType(rank));
        }
        checked.add(markerController.getLoadPOIs());

        final FilterListAdapter adapter = new FilterListAdapter(this, names);
        adapter.setCheckedItems(checked);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap flips that entry's selection.
                adapter.setSelection(view, position, !adapter.getFilterSelection(position));
            }
        });
        // The dismiss listener fires however the dialog closes, by the button or by back, so the
        // filters are always applied.
        new AlertDialog.Builder(this)
                .setView(list)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {
                        applyFilters(adapter);
                    }
                })
                .show();
    }

    /**
     * Entry i sets rank FILTER_RANKS[i] and the entry after the ranks sets POIs; the reload comes
     * last so it uses the new settings.
     */
    void applyFilters(FilterListAdapter adapter) {
        for (int i = 0; i < FILTER_RANKS.length; i++) {
            markerController.setLoadLabelType(FILTER_RANKS[i], adapter.getFilterSelection(i));
        }
        markerController.setLoadPOIs(adapter.getFilterSelection(FILTER_RANKS.length));
        Analytics.userAppliedFilters(adapter.getCheckedItemsName());
        markerController.reload();
    }

    @Override
    public void onLabelNotTouched() {
        // A tap on no label closes the drawer.
        drawer.dismiss();
    }

    /**
     * Errors are only printed; as in any Rx stream, the subscription that got the error then ends
     * and stays ended until the next startVirtualEye.
     */
    private static Action1<Throwable> ignoreError() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        };
    }
}

/*
 * Sets up the app process at start-up. It skips all setup in the leak-analysis and lost processes
 * and runs only the API-server bookkeeping in the sync process. In the main process it builds the
 * developer settings and the map region config, installs loggers, notification channels,
 * preference defaults, Mapbox and other services, and restarts the buddy-beacon and audio-guide
 * services if they were active. A static block registers a mixin on the shared mappers before any
 * instance exists. Other components reach the developer settings and region config through static
 * getters that go via the application context, and a cache wipe is handed to MembershipGate.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.TelemetryDefinition;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences;
import com.zendelix.showcase.buddybeacon.BuddyBeaconService;
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.ProcessNameUtils;
import com.zendelix.showcase.map.http.HttpClientInjector;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.search.RecentSearches;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionInstall;
import com.zendelix.showcase.wear.senders.WearInitializer;
import com.zendelix.skyline.misc.SkylineDataUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Application subclass
 */
public class OAApplication extends Application {

    private DeveloperSettings developerSettings;
    /**
     * Both fields are set only in the main process; in the lost and sync processes onCreate
     * returns first and they stay null.
     */
    private MapRegionConfig appState;

    /**
     * Holds the RefWatcher returned by LeakCanary.install, assigned only in the main process.
     */
    private com.squareup.leakcanary.RefWatcher telemetryHelper;

    static {
        // Register the OoiSnippetMixin for OoiSnippet on the shared mappers
        ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
        // Runs once when the class loads, before onCreate, so the plain and validating shared
        // mappers both apply OoiSnippetMixin to OoiSnippet in every process.
        ObjectMappers.getSharedValidatingMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
    }

    public static DeveloperSettings getDeveloperSettings(Context context) {
        // Returns null when the context is null, when its application is not this class, or when
        // this process never created the settings, as in the sync process.
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).developerSettings;
        }
        return null;
    }

    public static MapRegionConfig getAppState(Context context) {
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).appState;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // No app setup runs in the LeakCanary analysis process.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) this)) {
            return;
        }

        if (ProcessNameUtils.isLostProcess(this)) {
            DebugLog.logDebug(getClass().getName(), "Skipping application init since we're in the :lost process");
            return;
        }

        // Only initSettings runs in the sync process, so the API-server state is settled there
        // too. Developer settings, loggers and the other services are never created in it.
        if (ProcessNameUtils.isSyncProcess(this)) {
            initSettings();
            DebugLog.logDebug(getClass().getName(), "Skipping application init since we're in the :sync process");
            return;
        }

        initSettings();

        telemetryHelper = com.squareup.leakcanary.LeakCanary.install(this);
        // Constructing the settings loads the static write-log flag and priority that the logger
        // suppliers read at each log call. Until then those values read false and 0.
        developerSettings = new DeveloperSettings(this);
        appState = new MapRegionConfig(this);

        setupLoggers();

        createNotificationChannels();

        // Passing true reads the defaults from preferences.xml again on every start, writing only
        // keys that have no value yet.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        initMapbox();

        ApplicationSetup.initialize(this);

        AnalyticsFacade.start(this);

        CrashReporter.init(this);

        initBuddyBeacon();

        startAudioGuideIfEnabled();

        WearInitializer.initialize(this);

        PluggableBitmapCreatorFactory.INSTANCE.setPluggableBitmapLoader(new MapSnapshotBitmapLoader(this));

        scheduleCacheCleanup();
    }

    private void setupLoggers() {
        final Configuration sharedConfiguration = ManifestReader.getConfiguration(this);
        // Without a manifest configuration no loggers are installed and the shared configuration
        // is left unchanged.
        if (sharedConfiguration == null) {
            return;
        }

        LogcatLogger logcatLogger = new LogcatLogger();
        // Log enabled and priority depend on the developer settings
        logcatLogger.setLogEnabled(DeveloperSettings::isWriteLogEnabled);
        logcatLogger.setLogPriority(DeveloperSettings::getLogPriority);

        FileLogger fileLogger = new FileLogger(this);
        // The same goes for the FileLogger
        fileLogger.setLogEnabled(DeveloperSettings::isWriteLogEnabled);
        fileLogger.setLogPriority(DeveloperSettings::getLogPriority);

        // The string array holds event names passed to AnalyticsTracker.createLogger. The logger's
        // enabled flag is read once from resources and captured, and its priority is fixed at 3.
        Logger firebaseLogger = AnalyticsTracker.createLogger(new String[]{"sync_serverstate_ids_vanished", "oasdk_token_validation_failed"});
        // Firebase logging depends also on the resources...
        final boolean firebaseEnabled = getResources().getBoolean(R.bool.firebase__enabled);
        firebaseLogger.setLogEnabled(() -> firebaseEnabled);
        firebaseLogger.setLogPriority(() -> 3);

        // The three loggers go into a copy built from the manifest configuration, and that copy
        // becomes the shared SDK configuration.
        OAX.setSharedConfiguration(sharedConfiguration.newBuilder()
                .loggers(logcatLogger, fileLogger, firebaseLogger)
                .build()
        );
    }

    private void initSettings() {
        // Version / install state handling
        VersionInfo versionInfo = new VersionInfo(this);

        Configuration.ApiServer apiServer = ManifestReader.getConfiguration(this).getApiServer();

        // On a fresh install the manifest's API server is stored; on later starts
        // getStoredApiServer is called instead.
        if (versionInfo.currentVersionState() instanceof VersionInstall) {
            versionInfo.setStoredApiServer(this, apiServer);
        } else {
            versionInfo.getStoredApiServer(this);
        }
    }

    private void initMapbox() {
        // Telemetry is disabled before the Mapbox instance is created and again after the HTTP
        // client is injected. Its debug logging is turned off if a telemetry object exists.
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);
        Mapbox.getInstance(this, getString(R.string.app__mapbox_access_token));

        HttpClientInjector injector = new HttpClientInjector(this);
        injector.setUp();

        // Disable Mapbox telemetry
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);

        TelemetryDefinition telemetry = Mapbox.getTelemetry();

        if (telemetry != null) {
            telemetry.setDebugLoggingEnabled(false);
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android O on, so older versions return with
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        List<NotificationChannel> notificationChannels = new ArrayList<>();

        // Alerts use high importance and the buddy beacon and audio guide use low importance. The
        // offline, tracking and other channels use default importance with vibration, lights and
        // sound turned off.
        NotificationChannel alertNotificationsChannel = new NotificationChannel(
                getString(R.string.notification_channel_alerts_id),
                getString(R.string.notification_channel_alerts),
                NotificationManager.IMPORTANCE_HIGH);

        alertNotificationsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel offlineDownloadNotificationsChannel = new NotificationChannel(
                getString(R.string.notification_channel_offline_downloads_id),
                getString(R.string.notification_channel_offline_downloads),
                NotificationManager.IMPORTANCE_DEFAULT);

        offlineDownloadNotificationsChannel.enableVibration(false);
        offlineDownloadNotificationsChannel.enableLights(false);
        offlineDownloadNotificationsChannel.setSound(null, null);
        offlineDownloadNotificationsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel otherNotificationsChannel = new NotificationChannel(
                getString(R.string.notification_channel_other_id),
                getString(R.string.notification_channel_other),
                NotificationManager.IMPORTANCE_DEFAULT);

        otherNotificationsChannel.enableVibration(false);
        otherNotificationsChannel.enableLights(false);
        otherNotificationsChannel.setSound(null, null);
        otherNotificationsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel trackingNotificationsChannel = new NotificationChannel(
                getString(R.string.notification_channel_tracking_id),
                getString(R.string.notification_channel_tracking),
                NotificationManager.IMPORTANCE_DEFAULT);

        trackingNotificationsChannel.enableVibration(false);
        trackingNotificationsChannel.enableLights(false);
        trackingNotificationsChannel.setSound(null, null);
        trackingNotificationsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel buddyBeaconChannel = new NotificationChannel(
                getString(R.string.notification_channel_buddybeacon_id),
                getString(R.string.buddybeacon_heading),
                NotificationManager.IMPORTANCE_LOW);
        buddyBeaconChannel.setDescription(getString(R.string.buddybeacon_setting_sending_notification));
        buddyBeaconChannel.enableVibration(false);
        buddyBeaconChannel.enableLights(false);
        buddyBeaconChannel.setSound(null, null);
        buddyBeaconChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel audioguideChannel = new NotificationChannel(
                getString(R.string.notification_channel_audioguide_id),
                getString(R.string.audio_guide),
                NotificationManager.IMPORTANCE_LOW);
        audioguideChannel.enableVibration(false);
        audioguideChannel.enableLights(false);
        audioguideChannel.setSound(null, null);
        audioguideChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Every channel shows in full on the lock screen, and all six are created in one call. The
        // ids come from string resources, so changing an id yields a separate channel.
        notificationChannels.add(alertNotificationsChannel);
        notificationChannels.add(offlineDownloadNotificationsChannel);
        notificationChannels.add(trackingNotificationsChannel);
        notificationChannels.add(otherNotificationsChannel);
        notificationChannels.add(buddyBeaconChannel);
        notificationChannels.add(audioguideChannel);

        notificationManager.createNotificationChannels(notificationChannels);
    }

    protected static void preloadData(Context context) {
        // Each request is fired with a null callback, so its result is dropped and only the
        // caching side effect remains. The facility category tree loads only when DMS is enabled
        // in resources.
        OAX oax = new OAX(context);

        // Soft cache warming
        oax.routing().loadTree(OoiType.TOUR).async(null);
        oax.routing().loadTree(OoiType.TRACK).async(null);

        oax.project().contentTypes().async(null);

        // Cache all the fancy waypoint icons on startup
        oax.platformData().loadWaypointIcons(null);

        // Make sure DMS facility categories are getting cached early on if DMS is enabled
        if (context.getResources().getBoolean(R.bool.dms__enabled)) {
            oax.category().loadTree(OoiType.FACILITY, false).async(null);
        }
    }

    private void initBuddyBeacon() {
        if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
            return;
        }

        final BuddyBeaconPreferences preferences = new BuddyBeaconPreferences(this);
        // Both the resource flag and the stored active preference must be set, otherwise nothing
        // is restarted.
        if (!preferences.isActive()) {
            return; // BuddyBeacon is not active
        }

        // check for pro and restart buddy beacon service
        BuddyBeaconUtils.checkProAccess(this, isPro -> {
            // The service starts only for pro users who are not already auto-sending. startService
            // can throw IllegalStateException while the app is in the background; the exception is
            // caught and logged so that start-up continues.
            if (isPro && !preferences.isAutoSending()) {
                try {
                    CrashReporter.log("service started at app start");
                    Intent intent = new Intent(this, BuddyBeaconService.class);
                    intent.setAction("action_beacon_start");
                    startService(intent);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    DebugLog.logWarning("OAApplication", "Failed to restart BuddyBeaconService (app is in background): " + e.getMessage());
                }
            }
            // The callback is a Kotlin function returning Unit, so it returns null.
            return null;
        });
    }

    private void startAudioGuideIfEnabled() {
        if (!getResources().getBoolean(R.bool.audioguide__enabled)) {
            return;
        }

        final AudioGuidePreferences preferences = new AudioGuidePreferences(this);
        if (!preferences.isActive()) {
            return;
        }

        // Same start-and-catch pattern as the buddy beacon, but without a pro check.
        try {
            CrashReporter.log("service started at app start");
            Intent intent = new Intent(this, AudioGuideService.class);
            intent.setAction("action_audio_guide_start");
            startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            DebugLog.logWarning("OAApplication", "Failed to restart AudioGuideService (app is in background): " + e.getMessage());
        }
    }

    private void scheduleCacheCleanup() {
        // Hands cleanupCache to MembershipGate.runOnUserChange together with the process lifecycle
        // owner; no wipe runs here.
        MembershipGate.runOnUserChange(this, ProcessLifecycleOwner.get(), this::cleanupCache);
    }

    private Unit cleanupCache() {
        final OAX oax = new OAX(this);
        // The wipe is wrapped in an SDK block and dispatched with async and a null callback, and
        // the method returns null in place of Kotlin's Unit.
        oax.util().block(() -> clearStaleData(oax)).async(null);

        return null;
    }

    private void clearStaleData(OAX oax) {
        // All four steps share one try block, so an exception in one step skips the steps after it
        // and is only printed.
        try {
            RecentSearches.getInstance(this).clear();
            new OfflineModeSettings(this).setOfflineModeEnabled(false);
            SkylineDataUtils.newInstance().deleteAllSkylineData();
            oax.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

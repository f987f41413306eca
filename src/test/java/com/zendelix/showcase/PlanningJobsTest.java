package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.SingletonHolder;
import com.zendelix.location.FreshLocationSource;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.CommunitySyncAdapter;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.showcase.content.challenges.ChallengeTracker;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** Planning and recording jobs that need a signed-in user: challenge check-ins while recording (F4). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class PlanningJobsTest {

    private static final String USER = "info@erzgebirge.example";
    private static final String PASSWORD = "planning-test";

    /** The stand-in's data, with a password this test knows for user 4001 (the data set keeps only hashes). */
    @BeforeClass
    public static void knownPassword() throws Exception {
        Path data = Files.createTempDirectory("tourapi");
        for (File file : new File("stubs/com/zendelix/stubs/tourapi/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(data.resolve("users.json"), "{\"users\":[{\"id\":\"4001\",\"username\":\"" + USER
                + "\",\"passwordSha256\":\"" + hash + "\",\"activated\":true,\"logonOrg\":\"7001\"}]}");
        System.setProperty("tourapi.data", data.toString());
    }

    @AfterClass
    public static void dataSetAgain() {
        System.clearProperty("tourapi.data");
    }

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    private int syncRequests;

    private static int syncRequests(Context context) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AccountUtils.createOrGetAccount(context),
                context.getString(R.string.sync_authority_community));
        return status != null ? status.syncRequests : 0;
    }

    /** Runs the community sync that the app requested last, as the sync framework would, once it is requested. */
    private void runRequestedSync(Context context) {
        String authority = context.getString(R.string.sync_authority_community);
        assertTrue(StartApp.idleUntil(() -> syncRequests(context) > syncRequests));
        syncRequests = syncRequests(context);
        Account account = AccountUtils.createOrGetAccount(context);
        new CommunitySyncAdapter(context, true).onPerformSync(account,
                ShadowContentResolver.getStatus(account, authority).syncExtras, authority, null, new SyncResult());
    }

    /** F4: a recording that reaches a POI of a joined challenge checks in there and tells the walker. */
    @Test
    public void reachingAChallengePoiWhileRecordingChecksIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(app).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        syncRequests = syncRequests(app);
        RepositoryManager.instance(app).requestSync(Repository.Type.CHALLENGES);
        runRequestedSync(app);
        // the tracker is a process singleton: this start of the app makes its own
        Field instance = SingletonHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(ChallengeTracker.Companion, new ChallengeTracker(app));
        FreshLocationSource.INSTANCE.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class).create().get();
        service.startRecording();

        // walking up to the Auersberg tower, one of the challenge's two POIs
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(50.438 + i * 0.001);
            fix.setLongitude(12.653);
            fix.setAccuracy(5f);
            fix.setTime(start + i * 40_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            StartApp.idle();
        }
        runRequestedSync(app);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(StartApp.idleUntil(() -> shadowOf(notifications).getNotification(67581) != null));
        Notification notification = shadowOf(notifications).getNotification(67581);
        assertEquals("1 of 2 in Lookout towers of the ridge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> done = new OAX(app).communityX().synchronization().loadChallenges(List.of("6001")).sync()
                .getData().get(0).getChallengeParticipant().getProgress().getCompletedPoiIds();
        assertEquals(List.of("2005"), done);
    }
}

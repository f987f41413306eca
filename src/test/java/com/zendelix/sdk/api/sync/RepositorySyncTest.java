package com.zendelix.sdk.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.stubs.tourapi.TourApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Repository sync (O1): the app's store syncs with the tour API stand-in through RepositoryManager's
 * sync request and the community sync adapter, with the app pointed at the stand-in by its
 * developer server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RepositorySyncTest {

    private static final String USER = "anna@erzgebirge.example";
    private static final String PASSWORD = "sync-test";

    private TourApiServer server;
    private Context context;

    @Before
    public void start() throws Exception {
        // The stand-in's data with one account whose password this test knows.
        Path data = Files.createTempDirectory("tourapi");
        for (File file : new File("stubs/com/zendelix/stubs/tourapi/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(data.resolve("users.json"), "{\"users\":[{\"id\":\"4001\",\"username\":\"" + USER
                + "\",\"passwordSha256\":\"" + hash + "\",\"activated\":true,\"logonOrg\":\"7001\"}]}");
        System.setProperty("tourapi.data", data.toString());
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server = TourApiServer.start(0);

        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_key_app_developer_mode_active), true)
                .putString(context.getString(R.string.preference_key_app_developer_api_server),
                        context.getString(R.string.preference_value_app_developer_api_server_other))
                .putString(context.getString(R.string.preference_key_app_developer_api_server_other_hostname),
                        "127.0.0.1:" + server.port())
                .commit();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.clearProperty("tourapi.data");
        // RepositoryManager is a process singleton; each test's application gets its own.
        Field unique = RepositoryManager.class.getDeclaredField("unique");
        unique.setAccessible(true);
        unique.set(null, null);
    }

    /** Runs the main looper until the sync framework got a request for the authority. */
    private Bundle awaitSyncRequest(Account account, String authority) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            if (status != null && status.syncRequests > 0) {
                return status.syncExtras;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no sync requested for " + authority);
    }

    @Test
    public void aPoiCreatedOfflineIsUploadedAndTheProfileComesDown() throws Exception {
        LoginResult login = new OAX(context).communityX().user().login(USER, PASSWORD).sync();
        assertTrue(login.isSuccess());

        RepositoryManager manager = RepositoryManager.instance(context);
        Bundle args = new Bundle();
        args.putString(PoisRepository.ARG_TITLE, "Spring at the Bärenstein");
        BundleUtils.put(args, PoisRepository.ARG_LOCATION, ApiLocation.create(new double[]{13.05, 50.51}));
        Poi poi = manager.getPois().create(manager.getPois().newItem(args)).sync();
        String localId = SyncUtils.getLocalId(poi);

        manager.requestSync(SyncTrigger.USER, Repository.Type.USER_PROFILE, Repository.Type.POIS);
        String authority = context.getString(R.string.sync_authority_community);
        Account account = AccountUtils.createOrGetAccount(context);
        Bundle extras = awaitSyncRequest(account, authority);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));

        new CommunitySyncAdapter(context, true).onPerformSync(account, extras, authority, null, new SyncResult());

        String backendId = manager.mapLocalIdsToBackendIds(java.util.List.of(localId)).get(localId);
        assertNotNull(backendId);
        Poi uploaded = (Poi) new OAX(context).communityX().synchronization().loadPois(java.util.List.of(backendId)).sync().getData().get(0);
        assertEquals("Spring at the Bärenstein", uploaded.getTitle());
        assertTrue(manager.getUserProfile().hasId("4001"));
    }
}

/*
 * Exercises repository sync end to end in Robolectric. Before each test, the singletons are
 * cleared, the server data gets one account with a known password, a TourApiServer is started, and
 * the app's developer preferences are pointed at its port. manager() waits until the manager's
 * background start-up has put its sync states in place. sync() turns a RepositoryManager sync
 * request into a direct onPerformSync call on the matching adapter. The tests then read results
 * back from the server through OAX. After each test, the singletons are cleared again once the
 * server stops, so nothing tied to this application or port reaches the next test.
 */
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

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.StartApp;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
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
import java.util.HashSet;
import java.util.List;

/**
 * Repository sync (O1): the app's store syncs with the tour API stand-in through RepositoryManager's
 * sync request and the community sync adapter, with the app pointed at the stand-in by its
 * developer server setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RepositorySyncTest {

    /**
     * Credentials of the only account the server data gets in start(); every login in these tests
     * uses them.
     */
    private static final String USER = "anna@erzgebirge.example";
    private static final String PASSWORD = "sync-test";

    private TourApiServer server;
    private Context context;
    private String community;

    @Before
    public void start() throws Exception {
        // Runs before the server and the preferences are set up, so any manager or client built
        // afterwards is new and reads this test's settings.
        resetSingletons();
        // The stand-in's data with one account whose password this test knows.
        StartApp.standInWithAccount("4001", USER, PASSWORD);
        // The trust store must be set before the server starts, so the SDK's TLS connections to it
        // pass the certificate check.
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server = TourApiServer.start(0);

        context = RuntimeEnvironment.getApplication();
        // Looked up once here and used by every test that syncs the community authority or checks
        // its requests.
        community = context.getString(R.string.sync_authority_community);
        // commit() writes synchronously, so the developer-mode flag, the "other" server choice and
        // the host with this server's port are all stored before any test builds a manager or
        // client.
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
        StartApp.standardStandIn();
        // Cleared after the server has stopped, so the next test class builds its configuration,
        // manager and cache anew.
        resetSingletons();
    }

    /**
     * The configuration read from the manifest (with its data stores), RepositoryManager and the API
     * cache are process singletons, possibly made by an earlier test class; each test's application gets its own.
     */
    private static void resetSingletons() throws Exception {
        OA.setSharedConfiguration(null);
        // Setting the static field named unique to null makes the next instance() call build a new
        // object. The field name must match the declaration, or getDeclaredField throws
        // NoSuchFieldException.
        Field unique = RepositoryManager.class.getDeclaredField("unique");
        unique.setAccessible(true);
        unique.set(null, null);
        Field apiCache = com.zendelix.sdk.ApiCache.class.getDeclaredField("unique");
        apiCache.setAccessible(true);
        apiCache.set(null, null);
    }

    /**
     * The manager, once its start-up has put the stored sync states in place: that start-up runs in the
     * background and replaces each authority's status when it ends, so a status set before then is lost.
     */
    private RepositoryManager manager() throws InterruptedException {
        RepositoryManager manager = RepositoryManager.instance(context);
        // Polls up to 500 times, 20 ms apart (about 10 seconds), until the community status has a
        // POIS entry among its unsynced ids. Idling the main looper lets callbacks posted there
        // run. If the entry never appears, the manager is returned anyway after the last round.
        for (int i = 0; i < 500 && !manager.getSyncStatus(SyncAuthority.COMMUNITY).getUnsyncedObjectIds()
                .containsKey(Repository.Type.POIS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return manager;
    }

    /**
     * Requests a sync of the types through RepositoryManager, runs the main looper until the sync
     * framework got the request, and runs the authority's sync adapter with its extras.
     */
    private void sync(RepositoryManager manager, String authority, Repository.Type... types) throws InterruptedException {
        Account account = AccountUtils.createOrGetAccount(context);
        ShadowContentResolver.Status before = ShadowContentResolver.getStatus(account, authority);
        // The request count taken before asking means a request from an earlier sync() in the same
        // test is not mistaken for this one. A missing status counts as 0.
        int requests = before != null ? before.syncRequests : 0;
        manager.requestSync(SyncTrigger.USER, types);
        // Up to 500 rounds of idling the main looper and sleeping 20 ms. The first round in which
        // the count has grown ends the wait.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            if (status != null && status.syncRequests > requests) {
                // The request must also have switched automatic sync on for this account and
                // authority.
                assertTrue(ContentResolver.getSyncAutomatically(account, authority));
                // The app authority gets an AppSyncAdapter and any other authority a
                // CommunitySyncAdapter. onPerformSync then runs on the test thread with the extras
                // of the request.
                BaseSyncAdapter adapter = authority.equals(context.getString(R.string.sync_authority_app))
                        ? new AppSyncAdapter(context, true) : new CommunitySyncAdapter(context, true);
                adapter.onPerformSync(account, status.syncExtras, authority, null, new SyncResult());
                return;
            }
            Thread.sleep(20);
        }
        // Reached after about 10 seconds if no new request for the authority has shown up.
        throw new AssertionError("no sync requested for " + authority);
    }

    private Poi createPoi(RepositoryManager manager, String title) {
        Bundle args = new Bundle();
        args.putString(PoisRepository.ARG_TITLE, title);
        // The location is a coordinate pair. newItem builds the POI from the bundle, create stores
        // it, and sync() waits for the stored POI.
        BundleUtils.put(args, PoisRepository.ARG_LOCATION, ApiLocation.create(new double[]{13.05, 50.51}));
        return manager.getPois().create(manager.getPois().newItem(args)).sync();
    }

    private Poi serverPoi(String backendId) {
        // Fetches the POI as the server holds it, by backend id, taking the first item of the
        // response.
        return new OAX(context).communityX().synchronization().loadPois(List.of(backendId)).sync().getData().get(0);
    }

    @Test
    public void aPoiCreatedOfflineIsUploadedAndTheProfileComesDown() throws Exception {
        // Login comes first; the logout test below shows that without a user the community sync
        // fails with NOT_LOGGED_IN.
        assertTrue(new OAX(context).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        RepositoryManager manager = manager();
        String localId = SyncUtils.getLocalId(createPoi(manager, "Spring at the Bärenstein"));
        // The pending-sync list shows the new POI until it is uploaded.
        assertEquals(List.of(localId), manager.getSyncStatus(SyncAuthority.COMMUNITY).getUnsyncedObjectIds().get(Repository.Type.POIS));

        // USER_PROFILE and POIS go in one request. Afterwards the local id maps to the backend id
        // the server assigned, and the profile carries the account's id 4001.
        sync(manager, community, Repository.Type.USER_PROFILE, Repository.Type.POIS);

        String backendId = manager.mapLocalIdsToBackendIds(List.of(localId)).get(localId);
        assertEquals("Spring at the Bärenstein", serverPoi(backendId).getTitle());
        assertTrue(manager.getUserProfile().hasId("4001"));
    }

    @Test
    public void editsOnBothSidesAreMergedBySync() throws Exception {
        assertTrue(new OAX(context).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        RepositoryManager manager = manager();
        String localId = SyncUtils.getLocalId(createPoi(manager, "Spring"));
        sync(manager, community, Repository.Type.POIS);
        String backendId = manager.mapLocalIdsToBackendIds(List.of(localId)).get(localId);

        // The server keeps change times in seconds.
        Thread.sleep(1100);
        // Another device adds a text on the server, this one renames the POI.
        new OAX(context).communityX().synchronization().updatePoi(backendId,
                SyncUtils.asUploadJson(serverPoi(backendId).newBuilder().teaserText("Fresh water all year").build())).sync();
        // The local copy is loaded by its backend id and renamed, while the server copy already
        // has the new teaser text.
        Poi local = manager.getPois().load(backendId).sync();
        manager.getPois().update(local.newBuilder().title("Bärenstein spring").build()).sync();

        // This second sync has to merge both edits: the local title and the server's teaser text
        // must both end up on the server.
        sync(manager, community, Repository.Type.POIS);

        Poi merged = serverPoi(backendId);
        assertEquals("Bärenstein spring", merged.getTitle());
        assertEquals("Fresh water all year", merged.getTeaserText());
    }

    @Test
    public void pageViewsReachTheServerWithTheAppSync() throws Exception {
        RepositoryManager manager = manager();
        // Two page views of the same tour. After the app sync, the report must count 2, so neither
        // call may be lost or folded into the other.
        manager.getContentReach().track(ContentReachRepository.InternalAspect.PAGE, OoiType.TOUR, "1001");
        manager.getContentReach().track(ContentReachRepository.InternalAspect.PAGE, OoiType.TOUR, "1001");

        sync(manager, context.getString(R.string.sync_authority_app), Repository.Type.CONTENT_REACH);

        assertEquals(2, new OAX(context).contentReach().loadReport("1001").sync().getReaches().getDetails());
    }

    /** A routing tour left by the old app in its offline cache comes into the store with its season's months. */
    @Test
    public void aLegacyRoutingTourKeepsItsSeasonMonths() throws Exception {
        // The legacy directory and its file are written before manager() creates the manager.
        File legacy = new File(context.getFilesDir(), "Oois");
        legacy.mkdirs();
        // geoJson is stored as a JSON string rather than an object. The season sets only oct and
        // nov to true.
        ObjectNode tour = ObjectMappers.getSharedMapper().createObjectNode().put("title", "Autumn round")
                .put("activityId", "8010").put("latitude", 50.51).put("longitude", 13.05).put("length", 1500)
                .put("geoJson", "{\"type\": \"LineString\", \"coordinates\": [[13.05, 50.51], [13.06, 50.52]]}");
        tour.putObject("season").put("oct", true).put("nov", true);
        ObjectMappers.getSharedMapper().writeValue(new File(legacy, "routingTour-1"), tour);
        RepositoryManager manager = manager();

        // After an app sync, the tour from the file is expected to be the first id in the tours
        // repository.
        sync(manager, context.getString(R.string.sync_authority_app), Repository.Type.CONTENT_REACH);

        List<String> ids = manager.getTours().loadIds(ToursRepositoryQuery.builder().build()).sync().getIds();
        Season season = manager.getTours().load(ids.get(0)).sync().getSeason();
        // October and November come out YES. December, absent from the file, comes out NO.
        assertEquals(List.of(Season.State.YES, Season.State.YES, Season.State.NO),
                List.of(season.getOctober(), season.getNovember(), season.getDecember()));
    }

    @Test
    public void afterALogoutTheCommunitySyncIsNotRequested() throws Exception {
        // Logged out before the manager is built. The poll that follows waits up to 1500 rounds of
        // 20 ms (about 30 seconds) for the community status to record an error.
        new OAX(context).communityX().user().logout().sync();
        RepositoryManager manager = manager();
        manager.requestSync(Repository.Type.POIS);
        for (int i = 0; i < 1500 && manager.getSyncStatus(SyncAuthority.COMMUNITY).getSyncError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(SyncError.NOT_LOGGED_IN, manager.getSyncStatus(SyncAuthority.COMMUNITY).getSyncError());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AccountUtils.createOrGetAccount(context),
                community);
        // Either the framework never saw the authority or it saw no request for it.
        assertTrue(status == null || status.syncRequests == 0);
    }

    @Test
    public void aPoiSavedOfflineOpensThroughTheSdksEntryPoint() throws Exception {
        RepositoryManager manager = manager();
        // No login and no sync: the POI exists only locally, yet loadOoi finds it by its local id.
        String localId = SyncUtils.getLocalId(createPoi(manager, "Bench with a view"));

        assertEquals("Bench with a view", new OAX(context).contents().loadOoi(localId).sync().getTitle());
    }

    @Test
    public void aPoiSavedOfflineIsFoundByTextWithABracket() throws Exception {
        RepositoryManager manager = manager();
        String localId = SyncUtils.getLocalId(createPoi(manager, "Spring (north side)"));

        // The query "(north" has an unmatched bracket. It must be taken as text and still find
        // exactly the new POI.
        List<String> found = manager.getPois().loadIds(PoisRepositoryQuery.builder()
                .filterQuery(FilterQueryX.builder().query("(north").build()).build()).sync().getIds();

        assertEquals(List.of(localId), found);
    }

    @Test
    public void foreignImagesSyncNoneOfTheIdsOfForeignPois() throws Exception {
        assertTrue(new OAX(context).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        RepositoryManager manager = manager();
        // A foreign POI taken up for editing.
        manager.set(RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE, new HashSet<>(List.of("2002")));

        assertEquals(1, manager.getForeignPois().fetchAllIds().getData().size());
        assertTrue(manager.getForeignImages().fetchAllIds().getData().isEmpty());
    }

    @Test
    public void aTourBookmarkedIntoANewListIsUploaded() throws Exception {
        assertTrue(new OAX(context).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        RepositoryManager manager = manager();
        Bundle args = new Bundle();
        args.putString(BasketsRepository.ARG_TITLE, "Autumn hikes");
        String localId = SyncUtils.getLocalId(manager.getBaskets().create(manager.getBaskets().newItem(args)).sync());
        // Tour 1001 is added to the new list by the list's local id, before anything is uploaded.
        manager.getBaskets().updateItems(localId, BasketsRepository.Utils.BasketOp.ADD, "1001").sync();

        sync(manager, community, Repository.Type.BASKETS);

        // Only after the baskets sync does the local id map to a backend id. The server's copy
        // must hold the title and 1001 as its first item.
        String backendId = manager.mapLocalIdsToBackendIds(List.of(localId)).get(localId);
        Basket list = new OAX(context).communityX().synchronization().loadBaskets(List.of(backendId)).sync().getData().get(0);
        assertEquals("Autumn hikes", list.getTitle());
        assertEquals("1001", list.getItems().get(0).getId());
    }
}

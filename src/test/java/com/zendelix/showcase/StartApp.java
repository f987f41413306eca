package com.zendelix.showcase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.SingletonHolder;
import com.zendelix.sdk.api.sync.CommunitySyncAdapter;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.stubs.tourapi.TourApiServer;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/**
 * Starts the app in Robolectric the way a phone would (README): the tour API stand-in, then the
 * manifest's application and the activity that answers the launcher intent, or the VIEW link given
 * as -Dapp.link; runs the main looper, prints the visible screen's view tree and saves a screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class StartApp {

    static TourApiServer server;
    private static int port;

    /**
     * The manifest's application, started after the tour API stand-in (its start already asks the API), with the
     * in-process services bound the way the system binds them.
     */
    public static class App extends OAApplication {
        @Override
        public void onCreate() {
            // the run trusts the stand-in's certificate through the JVM's trust store setting
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12");
                System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            }
            // OkHttp picks its TLS platform once per class loader: after a test class with Robolectric's Conscrypt on
            // ran first, it kept Conscrypt's, which this run's JDK trust manager fails. It picks anew, as a new process would.
            try {
                java.lang.reflect.Method find = okhttp3.internal.platform.Platform.Companion.class.getDeclaredMethod("findPlatform");
                find.setAccessible(true);
                okhttp3.internal.platform.Platform.Companion.resetForTests(
                        (okhttp3.internal.platform.Platform) find.invoke(okhttp3.internal.platform.Platform.Companion));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // a free port, so that runs on one machine don't meet; the app's developer server setting points at it.
            // Later tests in this JVM keep the port.
            try {
                server = TourApiServer.start(port);
                port = server.port();
            } catch (java.net.BindException e) {
                // the last test's stand-in still runs on the port
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // the tunnel of whichever test sandbox mapped the hosts carries to this start's stand-in
            System.setProperty("tourapi.port", String.valueOf(port));
            mapHosts();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.preference_key_app_developer_mode_active), true)
                    .putString(getString(R.string.preference_key_app_developer_api_server),
                            getString(R.string.preference_value_app_developer_api_server_other))
                    .putString(getString(R.string.preference_key_app_developer_api_server_other_hostname),
                            "127.0.0.1:" + port)
                    .commit();
            // each test is a new start of the app, but the SDK's, LeakCanary's and the app's own singletons live on in
            // the test's class loader: they are cleared as a new process would have them, before the services use them
            newSingletons();
            com.squareup.leakcanary.internal.LeakCanaryInternals.installedRefWatcher = null;
            com.zendelix.sdk.OA.setSharedConfiguration(null);
            try {
                for (Class<?> type : new Class<?>[]{com.zendelix.sdk.api.sync.RepositoryManager.class, com.zendelix.sdk.ApiCache.class}) {
                    java.lang.reflect.Field unique = type.getDeclaredField("unique");
                    unique.setAccessible(true);
                    unique.set(null, null);
                }
                // AndroidX keeps its view model factory with the application it was made with
                java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
                factory.setAccessible(true);
                factory.set(null, null);
                // and its FileProvider the folders of the files it hands out, as the first test made them, by authority
                java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
                paths.setAccessible(true);
                ((java.util.Map<?, ?>) paths.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            bindLocalService(this, TrackRecorderService.class);
            bindLocalService(this, AudioGuideService.class);
            super.onCreate();
        }
    }

    private static ServerSocket hostsTunnel;

    /**
     * The run maps the hosts of the stand-in's data/hosts (the SDK's routing and navigation hosts) to this machine: the
     * app's requests to them go through a local tunnel to the stand-in's port, as a proxy carries them. Once per JVM.
     */
    private static void mapHosts() {
        if (hostsTunnel != null) {
            return;
        }
        try {
            Set<String> hosts = new HashSet<>();
            for (String line : Files.readAllLines(Path.of("stubs/com/zendelix/stubs/tourapi/data/hosts"))) {
                String[] names = line.trim().split("\\s+");
                hosts.addAll(Arrays.asList(names).subList(1, names.length));
            }
            hosts.remove("localhost");
            hostsTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = hostsTunnel.accept();
                        Thread tunnel = new Thread(() -> tunnel(client), "hosts-tunnel");
                        tunnel.setDaemon(true);
                        tunnel.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "hosts-tunnel");
            accept.setDaemon(true);
            accept.start();
            ProxySelector direct = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return hosts.contains(uri.getHost()) ? List.of(new Proxy(Proxy.Type.HTTP, hostsTunnel.getLocalSocketAddress()))
                            : direct != null ? direct.select(uri) : List.of(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers a proxy's CONNECT and then carries the bytes both ways between the app and the stand-in. */
    private static void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("tourapi.port"))) {
            InputStream in = client.getInputStream();
            StringBuilder request = new StringBuilder();
            while (!request.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                request.append((char) c);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException ignored) {
                    // either side closed
                }
            }, "hosts-tunnel");
            back.setDaemon(true);
            back.start();
            in.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // either side closed
        }
    }

    /**
     * The app's own single instances (a SingletonHolder companion each) are made with the application that asks first
     * and outlive it: each is made anew on its next use, with the application that asks then, as a new process would.
     * StartApp.App does this at each start; a test on a plain Application calls it itself.
     */
    public static void newSingletons() {
        newSingletons(SINGLETONS);
    }

    /** The named classes' single instances, made anew on their next use (as newSingletons()). */
    static void newSingletons(String... names) {
        try {
            Field instance = SingletonHolder.class.getDeclaredField("instance");
            Field creator = SingletonHolder.class.getDeclaredField("creator");
            instance.setAccessible(true);
            creator.setAccessible(true);
            for (String name : names) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && SingletonHolder.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        Constructor<?> make = null;
                        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                            if (constructor.getParameterCount() == 1) {
                                make = constructor;
                            }
                        }
                        make.setAccessible(true);
                        Constructor<?> made = make;
                        instance.set(field.get(null), null);
                        creator.set(field.get(null), (Function1<Object, Object>) app -> {
                            try {
                                return made.newInstance(app);
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        });
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's location sources, compass reading and beacon manager (SingletonHolder companions). Not (yet) the others:
     * MapJobsTest's G1 (saveMapAreaIsGatedForAFreeUser) then no longer sees the save-offline action.
     */
    private static final String[] SINGLETONS = {
            "com.zendelix.location.HighAccuracyLocationLiveData", "com.zendelix.location.BalancedLocationLiveData",
            "com.zendelix.location.LowPowerLocationLiveData", "com.zendelix.showcase.livedata.PositionLiveData",
            "com.zendelix.showcase.buddybeacon.BuddyBeaconManager",
            "com.zendelix.showcase.livedata.MapContentLiveData",
    };

    /** The community syncs the app has requested so far (the sync framework's count for the app's account). */
    static int syncRequests(Context context) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AccountUtils.createOrGetAccount(context),
                context.getString(R.string.sync_authority_community));
        return status != null ? status.syncRequests : 0;
    }

    /**
     * Runs the community sync that the app requests after the given count of requests, as the sync framework would,
     * once it is requested; returns the count that it answered.
     */
    static int runRequestedSync(Context context, int requestsBefore) {
        String authority = context.getString(R.string.sync_authority_community);
        assertTrue(idleUntil(() -> syncRequests(context) > requestsBefore));
        int requests = syncRequests(context);
        Account account = AccountUtils.createOrGetAccount(context);
        new CommunitySyncAdapter(context, true).onPerformSync(account,
                ShadowContentResolver.getStatus(account, authority).syncExtras, authority, null, new SyncResult());
        return requests;
    }

    /**
     * A copy of the stand-in's data with one more account (first in users.json, so it wins over an entry of the
     * same user name) that StartApp.App's start, or a test's own TourApiServer.start, then serves; returns the copy.
     */
    public static Path standInWithAccount(String id, String user, String password) throws Exception {
        Path data = Files.createTempDirectory("tourapi");
        for (File file : new File("stubs/com/zendelix/stubs/tourapi/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(data.resolve("users.json"), Files.readString(data.resolve("users.json")).replaceFirst("\\[",
                "[{\"id\":\"" + id + "\",\"username\":\"" + user + "\",\"passwordSha256\":\"" + hash
                        + "\",\"activated\":true,\"logonOrg\":\"7001\"},"));
        System.setProperty("tourapi.data", data.toString());
        return data;
    }

    /** The stand-in's own data again for the next start. */
    public static void standardStandIn() {
        System.clearProperty("tourapi.data");
    }

    @Test
    public void start() throws Exception {
        try {
            String link = System.getProperty("app.link");
            Activity activity = launch(link == null || link.isEmpty() ? null : Uri.parse(link));
            View root = activity.getWindow().getDecorView();
            print(root, 0);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts the activity that answers the launcher intent, or the VIEW intent of a link, and runs the main looper. */
    static Activity launch(Uri link) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("No activity answers " + intent);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets the main looper run for ten seconds of app time and five of real time, so loads from the stand-in arrive. */
    static void idle() {
        idleUntil(() -> false, 20);
    }

    /** Runs the main looper until the condition holds, at most 120 half-second steps (a loaded machine answers late). */
    static boolean idleUntil(java.util.function.BooleanSupplier done) {
        return idleUntil(done, 120);
    }

    private static boolean idleUntil(java.util.function.BooleanSupplier done, int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    static android.widget.TextView text(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            return (android.widget.TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a help page dialog (of the activity, its screens or their dialogs) shows the text. */
    static boolean showsHelpPage(androidx.fragment.app.FragmentManager manager, String text) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment && fragment.getView() != null
                    && OoiDetailJobsTest.texts(fragment.getView()).contains(text)
                    || fragment.isAdded() && showsHelpPage(fragment.getChildFragmentManager(), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown view of the given id (a button without text) on the help page that shows the text. */
    static void click(View pages, String text, int id) {
        View page = text(pages, text);
        while (page.findViewById(id) == null) {
            page = (View) page.getParent();
        }
        assertTrue(page.findViewById(id).isShown());
        page.findViewById(id).performClick();
    }

    /** A finger's tap on the middle of the view, through its window, which holds the whole view. */
    static void tap(View view) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " at " + at[0] + "," + at[1], view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        PlanningJobsTest.tap(window, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /**
     * Robolectric has no service manager: a bindService call gets a null binder unless one is set. The app binds
     * its own in-process services, so each is created here and its binder handed to the binding callers.
     */
    static void bindLocalService(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }
}

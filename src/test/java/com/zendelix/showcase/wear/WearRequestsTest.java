/*
 * Feeds hand-made watch messages to WearListenerService and WearMessageHandler, then checks what
 * the phone sends back through the Wearable message API. ShadowWearable swaps getMessageClient for
 * a client whose sendMessage records each node, path and UTF-8 text, plus the raw bytes per path.
 * The same client accepts listener calls without doing anything. setUp empties both records and
 * routes bindService for TrackRecorderService to a real service instance. answer() polls the
 * records and idles the main looper between tries, because some replies are produced off the main
 * thread. Each test then compares the replies per path and the total number of sends.
 */
package com.zendelix.showcase.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.showcase.map.http.TileRequestHandler;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.showcase.wear.sync.WearMessageHandler;
import com.zendelix.wearcommunication.payloads.MapDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** N1: the Wear OS watch's requests reach the phone's listener service and are answered with the right model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WearRequestsTest.ShadowWearable.class)
public class WearRequestsTest {

    /** The watch's end of the Wearable message API: keeps what the phone sends (node, path, text). */
    @Implements(Wearable.class)
    public static class ShadowWearable {
        /**
         * A copy-on-write list lets replies be added from background threads while answer()
         * iterates it. Each entry is {node, path, text}.
         */
        public static final List<String[]> sent = new CopyOnWriteArrayList<>();
        /** The bytes last sent on each path (a tile's PNG is no text). */
        public static final Map<String, byte[]> sentBytes = new ConcurrentHashMap<>();

        /**
         * Every call returns a new client, but all clients write to the same static records. So
         * sends from any component in the app are seen.
         */
        @Implementation
        public static MessageClient getMessageClient(Context context) {
            return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data) {
                    sent.add(new String[]{node, path, new String(data, StandardCharsets.UTF_8)});
                    sentBytes.put(path, data);
                    return Tasks.forResult(0);
                }

                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                    // Sends that carry options fall through to the plain overload, so they are
                    // recorded the same way.
                    return sendMessage(node, path, data);
                }

                // Registering and removing listeners report success but wire nothing up. Incoming
                // messages reach the code under test only through the direct calls the tests make.
                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener) {
                    return Tasks.forResult(null);
                }

                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                    return Tasks.forResult(null);
                }

                @Override
                public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                    return Tasks.forResult(true);
                }
            };
        }
    }

    private Application app;

    @Before
    public void setUp() {
        // The records are static, so they are emptied before each test. That keeps exact totals
        // such as 2 and 8 from counting earlier sends.
        ShadowWearable.sent.clear();
        ShadowWearable.sentBytes.clear();
        app = RuntimeEnvironment.getApplication();
        // the models bind the track recorder; Robolectric hands them the service's own binder
        Intent intent = new Intent(app, TrackRecorderService.class);
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TrackRecorderService.class), service.onBind(intent));
    }

    /**
     * Builds a message as if the node "watch" had sent it. A null text gives null data, which
     * models a request with no body.
     */
    private static MessageEvent message(String path, String text) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return text == null ? null : text.getBytes(StandardCharsets.UTF_8); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    /** The watch's first answer on the path (waits a little for answers made in the background). */
    private static String answer(String path) throws InterruptedException {
        // 100 tries with 50 ms sleeps allow about five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] s : ShadowWearable.sent) {
                // The first match in send order is returned, so a path answered twice yields its
                // earliest reply.
                if (s[1].equals(path)) {
                    // Every reply must go back to the node that asked, which message() sets to
                    // "watch".
                    assertEquals("watch", s[0]);
                    return s[2];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer on " + path);
    }

    @Test
    public void watchTurnsOnSpeechAndGetsPhoneSettings() throws Exception {
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        // The payload "1" is both echoed on the same path and later shown as the tts value of the
        // phone settings model.
        listener.onMessageReceived(message("/tts_config_request", "1"));
        listener.onMessageReceived(message("/send_model_phone_settings", null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", answer("/tts_config_request"));
        JSONObject model = new JSONObject(answer("/model_sync"));
        assertEquals("phone_settings", model.getString("modelId"));
        assertEquals("1", model.getString("tts"));
        // Exactly two sends are expected: the tts echo and one model_sync. The settings request is
        // answered on /model_sync, not on its own path.
        assertEquals(2, ShadowWearable.sent.size());
    }

    @Test
    public void eachRequestIsAnsweredWithItsModel() throws Exception {
        // Sets the style URL that the map details reply must carry back.
        TileRequestHandler.sendStyleUrl(app, "asset://wear_style.json");
        // The handler is called directly, without the listener service, so the routing of every
        // path can be checked in one pass.
        WearMessageHandler handler = new WearMessageHandler(app);
        handler.handleMessage(message("/map_details_request", null));
        handler.handleMessage(message("/routesync", null));
        handler.handleMessage(message("/trackcontroller", "pause"));
        handler.handleMessage(message("/tile_request", "{\"x\":1}"));
        handler.handleMessage(message("/send_everything", null));
        // An unknown model name must produce no reply. A stray send would break the model set or
        // the total of eight checked below.
        handler.handleMessage(message("/send_model_unknown", null));
        handler.handleMessage(message("/init_request", null));

        // The reply is a MapDetails payload, and decoding it must give back the style set above.
        assertEquals("asset://wear_style.json", MapDetails.Companion.fromBytes(answer("/map_details_request").getBytes()).getStyle());
        assertEquals("", answer("/routesync"));         // no route set: empty answer
        assertEquals("OK", answer("/trackcontroller"));
        assertEquals("", answer("/tile_request"));      // no tile position: empty answer
        assertEquals("{\"auth\":null}", answer("/init_request")); // nobody logged in: no session
        Set<String> models = new HashSet<>();
        for (String[] s : ShadowWearable.sent) {
            if (s[1].equals("/model_sync")) models.add(new JSONObject(s[2]).getString("modelId"));
        }
        // A set counts each model id once, so a repeated model shows only in the total below.
        assertEquals(Set.of("track_recorder", "phone_settings", "navigation"), models);
        // Five replies on their own paths (map details, routesync, trackcontroller, tile_request,
        // init_request) plus three /model_sync models make eight.
        assertEquals(8, ShadowWearable.sent.size());
    }

    /** The watch asks for a map tile (x, y and zoom, in its map style) and gets it as a 256×256 PNG. */
    @Test
    public void tileRequestIsAnsweredWithAPng() throws Exception {
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        // Unlike the tile request in eachRequestIsAnsweredWithItsModel, this one carries a style,
        // x, y and z, so a real tile is rendered.
        listener.onMessageReceived(message("/tile_request", "{\"mapStyle\":\"asset://wear_style.json\",\"x\":8830,\"y\":5576,\"z\":14}"));

        // This waits for the reply. Binary data does not survive the text form, so the raw bytes
        // are taken from sentBytes.
        answer("/tile_request");
        byte[] png = ShadowWearable.sentBytes.get("/tile_request");
        // A PNG file starts with the byte 0x89 followed by "PNG". ISO-8859-1 maps each byte to one
        // char, so the four bytes can be compared as a string.
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        // Decoding the whole image checks that the data is valid beyond its header and gives its
        // size.
        Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(256, tile.getWidth());
        assertEquals(256, tile.getHeight());
    }
}

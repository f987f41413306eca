/*
 * Runs WearInitializer.initialize against a bound TrackRecorderService and checks the JSON models
 * written to the Wear Engine channel, in order. ShadowCommChannel replaces CommChannel.sendBytes
 * under Robolectric, so every send from any part of the app is parsed and lands in the static
 * received list. The test routes bindService to a real service's binder before initializing. It
 * then idles the main looper so posted sends and the bind callback both run. The expected sequence
 * is position, then track_stats with recording false, then a second track_stats.
 */
package com.zendelix.showcase.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.wearengine.device.Device;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.showcase.wear.senders.CommChannel;
import com.zendelix.showcase.wear.senders.WearInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** N2: at app start the Huawei watch gets the position and track stats models over the Wear Engine channel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WearInitializerTest.ShadowCommChannel.class)
public class WearInitializerTest {

    /** The watch's end of the Wear Engine channel: keeps the models it is given. */
    @Implements(CommChannel.class)
    public static class ShadowCommChannel {
        /**
         * This list is static so the test can read it without a handle on the shadow instance. The
         * shown code never clears it.
         */
        static final List<JSONObject> received = new ArrayList<>();

        @Implementation
        protected void sendBytes(Context context, byte[] payload, Device device) throws Exception {
            // Each payload is decoded as UTF-8 and parsed, so a payload that is not JSON throws
            // from sendBytes instead of being recorded.
            received.add(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void appStartSendsPositionAndTrackStatsToWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TrackRecorderService.class);
        // create() runs only onCreate. The binder that onBind returns is what bound clients
        // receive.
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class, intent).create().get();
        // Without this mapping bindService would find no service. Handing back the real binder
        // lets the track stats model reach the recorder and push its update.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TrackRecorderService.class), service.onBind(intent));

        WearInitializer.initialize(app);
        // Idling runs the sends and the service connection callback that initialize posted. That
        // callback is what produces the third message.
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> got = ShadowCommChannel.received;
        assertEquals("position", got.get(0).getString("modelId"));
        assertEquals("track_stats", got.get(1).getString("modelId"));
        // A recorder that was just created is not recording, so the first track stats report
        // false.
        assertEquals(false, got.get(1).getBoolean("recording"));
        // once bound to the recorder the track stats model is pushed again
        assertEquals("track_stats", got.get(got.size() - 1).getString("modelId"));
        // An exact count of three rules out duplicate or extra model pushes.
        assertEquals(3, got.size());
    }
}

/*
 * Registers one CompassListener twice, sends four orientation readings and records each callback
 * as a string. This proves that a duplicate registration is ignored, and that heading and accuracy
 * are forwarded separately, each only when its own value changes.
 */
package com.zendelix.showcase.map;

import static org.junit.Assert.assertEquals;

import com.mapbox.mapboxsdk.location.CompassListener;
import com.zendelix.showcase.map.overlay.OrientationReading;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The compass of the follow mode (job B3): the app's heading readings reach the map's location
 * component, each change once.
 */
public class CompassDataDispatcherTest {

    @Test
    public void readingsReachTheMapOnlyWhenTheyChange() {
        CompassDataDispatcher dispatcher = new CompassDataDispatcher();
        List<String> calls = new ArrayList<>();
        CompassListener listener = new CompassListener() {
            @Override
            public void onCompassChanged(float userHeading) {
                calls.add("heading " + userHeading);
            }

            @Override
            public void onCompassAccuracyChange(int compassStatus) {
                calls.add("accuracy " + compassStatus);
            }
        };
        dispatcher.addCompassListener(listener);
        // Adding the same listener again must not double the callbacks, or each event would appear
        // twice in calls.
        dispatcher.addCompassListener(listener);
        assertEquals(0f, dispatcher.getLastHeading(), 0f);

        dispatcher.updateCompass(new OrientationReading(90, 0f, 0f, 3));
        // Heading 90 and accuracy 3 are unchanged and only the middle two values differ, so
        // nothing is forwarded.
        dispatcher.updateCompass(new OrientationReading(90, 5f, 1f, 3));
        dispatcher.updateCompass(new OrientationReading(120, 0f, 0f, 3));
        // The heading stays at 120 but the accuracy drops to 1, so only the accuracy callback
        // fires.
        dispatcher.updateCompass(new OrientationReading(120, 0f, 0f, 1));

        assertEquals(List.of("heading 90.0", "accuracy 3", "heading 120.0", "accuracy 1"), calls);
        assertEquals(120f, dispatcher.getLastHeading(), 0f);
    }
}

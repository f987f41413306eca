/*
 * Opens VEMainActivity with the preparation and launch config shared from VEMainActivityTest. It
 * takes the RJRenderer out of the surface view's shadow and feeds it one finger going down, then a
 * third finger joining. After the main looper runs, a fragment tagged debug_dialog must exist and
 * hold a DebugPrefFragment. Changing that fragment's orientation provider preference must then
 * show up in DebugSettings.
 */
package com.zendelix.skyline.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import com.zendelix.skyline.R;
import com.zendelix.skyline.ShadowRajawaliSurfaceView;
import com.zendelix.skyline.debugsettings.DebugPrefFragment;
import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.opengl.VERJSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * M2: with debug options on, a three-finger tap on the skyline opens the debug settings, whose
 * choices the skyline reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowRajawaliSurfaceView.class,
        instrumentedPackages = "org.rajawali3d.view")
public class SkylineDebugSettingsTest {

    /**
     * Builds a multi-touch event with pointer ids 0 to n-1 placed 50 px apart on one row. For
     * example, three pointers sit at x 100, 150 and 200, all at y 300.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. Meta state, button state, device id, edge
        // flags, source and flags are 0, and x and y precision are 1.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void threeFingerTapOpensTheDebugSettings() {
        Application app = VEMainActivityTest.prepare();
        VEMainActivity activity = Robolectric
                .buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, VEMainActivityTest.config()))
                .setup().get();
        VERJSurfaceView surface = activity.findViewById(R.id.ve_surface_view);
        // The surface view draws nothing here. Its shadow keeps the renderer the activity
        // installed, so touches go straight to that renderer.
        RJRenderer renderer = (RJRenderer) ((ShadowRajawaliSurfaceView) Shadow.extract(surface)).getRenderer();

        renderer.onTouch(surface, touch(MotionEvent.ACTION_DOWN, 1));
        // ACTION_POINTER_DOWN with index 2 shifted into the pointer-index bits means the third
        // pointer (id 2) went down while three are on screen.
        renderer.onTouch(surface, touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3));
        // Runs posted main-thread work, such as a pending fragment transaction, before the dialog
        // is looked up.
        ShadowLooper.idleMainLooper();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("debug_dialog");
        assertNotNull(dialog);
        DebugPrefFragment prefs = (DebugPrefFragment) dialog.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        ListPreference provider = prefs.findPreference("debugsetting_skyline_orientation_provider");
        // No provider is chosen before the preference is set, so the value checked next can only
        // come from the change below.
        assertNull(DebugSettings.getInstance().getOrientationProvider(activity));
        // The value written through the preference must be what DebugSettings reads back for this
        // activity.
        provider.setValue("compass");
        assertEquals("compass", DebugSettings.getInstance().getOrientationProvider(activity));
    }
}

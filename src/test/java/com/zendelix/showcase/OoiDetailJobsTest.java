package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.community.ProLandingBottomSheet;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.content.verbose.detail.DirectionsFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/** The details page (D1) of a tour and a POI: its section buttons and action bar, and the actions they run. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class OoiDetailJobsTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    private static OoiDetailFragment open(String id) throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/" + id));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OoiDetailFragment) {
                OoiDetailFragment page = (OoiDetailFragment) fragment;
                // the ooi comes from the stand-in on a background thread
                for (int i = 0; i < 50 && page.getDetailed() == null; i++) {
                    Thread.sleep(200);
                    StartApp.idle();
                }
                return page;
            }
        }
        throw new AssertionError("no details page for " + id);
    }

    /** The visible texts under a view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Taps the visible row or button that shows the text, as a user would, once the page shows it. */
    private static boolean click(View view, String text) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            if (tap(view, text)) {
                return true;
            }
            Thread.sleep(200);
            StartApp.idle();
        }
        return false;
    }

    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    StartApp.idle();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Fragment submodule(OoiDetailFragment page) {
        return page.getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module);
    }

    private static Fragment shown(Fragment page, Class<?> type) {
        for (Fragment fragment : page.requireActivity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static View view(OoiDetailFragment page, int id) {
        return page.requireView().findViewById(id);
    }

    @Test
    public void tourPageShowsItsSectionsAndActionBarAndOpensTheDirections() throws Exception {
        OoiDetailFragment page = open("1001");
        List<String> sections = texts(view(page, R.id.ooi_additional_buttons));
        List<String> actions = texts(view(page, R.id.ooi_action_footer));
        System.out.println("tour sections " + sections + " actions " + actions + " gallery " + OoiAction.OPEN_GALLERY.isActionAvailable(page.requireContext(), page.getDetailed()));

        assertTrue(sections.toString(), sections.contains(page.getString(R.string.details)));
        assertTrue(sections.toString(), sections.contains(page.getString(R.string.directions)));
        assertTrue(actions.toString(), !actions.isEmpty());

        assertTrue(click(view(page, R.id.ooi_additional_buttons), page.getString(R.string.directions)));
        Fragment directions = submodule(page);
        assertTrue(String.valueOf(directions), directions instanceof DirectionsFragment);
        assertTrue(texts(directions.requireView()).contains("Follow the red dot markers up to the summit house, then the yellow markers back to town."));
    }

    @Test
    public void poiPageShowsItsActionBar() throws Exception {
        OoiDetailFragment page = open("2003");
        // the action bar gets the ooi's own actions after further loads (slow on a loaded machine)
        StartApp.idleUntil(() -> texts(view(page, R.id.ooi_action_footer)).contains("Rate"));
        List<String> actions = texts(view(page, R.id.ooi_action_footer));
        System.out.println("poi sections " + texts(view(page, R.id.ooi_additional_buttons)) + " actions " + actions);
        assertEquals("Keilberg lookout tower", page.getDetailed().getTitle());
        assertTrue(actions.toString(), actions.contains("Plan a route"));
        assertTrue(actions.toString(), actions.contains("Rate"));
    }

    @Test
    public void planARouteHandsTheDestinationToAMapsApp() throws Exception {
        OoiDetailFragment page = open("2003");
        assertTrue(click(view(page, R.id.ooi_action_footer), "Plan a route"));
        AlertDialogFragment dialog = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.TAG_GETTING_THERE_DIALOG);
        page.onButtonClick(dialog, 1);
        Intent intent = shadowOf(page.requireActivity()).getNextStartedActivity();
        System.out.println("intent " + intent + " " + (intent != null ? intent.getExtras() : null));
        assertNotNull(intent);
    }

    @Test
    public void gpxExportFromTheMoreMenu() throws Exception {
        OoiDetailFragment page = open("1001");
        assertTrue(click(view(page, R.id.ooi_action_footer), page.getString(R.string.button_title_more)));
        AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
        page.onButtonClick(more, more.getItems().indexOf("Export GPX"));
        // the export itself needs a signed-in user; its login screen is the community part's
        page.getChildFragmentManager().executePendingTransactions();
        assertNotNull(page.getChildFragmentManager().findFragmentByTag(OoiAction.EXPORT_GPX.name()));
    }
}

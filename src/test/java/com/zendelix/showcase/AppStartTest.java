package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.settings.SettingsModuleFragment;
import com.zendelix.showcase.splash.SplashScreenReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Jobs A1, A2, A3, A5 and C1 as the README starts the app: main screen, search list, a deep link to a tour, intents to pages. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class AppStartTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    @Test
    public void startShowsTheSearchMapWithBottomBarAndDrawer() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof ListModuleBuilder);
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals(3, bottomBar.getMenu().size());
        assertEquals(R.id.bottom_bar_map, bottomBar.getSelectedItemId());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertNotNull(drawer.getHeaderView(0).findViewById(R.id.btn_login));
    }

    /** A3: a plain start shows the splash with its image, which closes on its timer and leaves the main screen. */
    @Test
    public void splashShowsItsImageAndClosesOnItsTimer() throws Exception {
        String show = SplashScreenReceiver.getShowSplashIntent().getAction();
        String dismiss = SplashScreenReceiver.getDismissSplashIntent().getAction();
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // when its timer ends, the splash still holds its image
                Dialog splash = ShadowDialog.getLatestDialog();
                ImageView image = splash == null ? null : splash.findViewById(R.id.image_splash);
                seen.add(intent.getAction() + (image != null && image.getDrawable() != null ? " with image" : ""));
            }
        }, SplashScreenReceiver.getReceiverFilter());

        MainActivity activity = (MainActivity) StartApp.launch(null);

        assertEquals(2, seen.size());
        assertTrue(seen.get(0).startsWith(show));
        assertEquals(dismiss + " with image", seen.get(1));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ListModuleBuilder);
    }

    @Test
    public void searchListShowsTheStandInsToursAndOpensOne() throws Exception {
        // with a speech recognizer on the device the search bar offers voice input
        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.RecognizeActivity");
        IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recognizer);
        packages.addIntentFilterForActivity(recognizer, speech);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        View root = activity.getWindow().getDecorView();
        EditText search = activity.findViewById(R.id.search_edit_text);
        search.requestFocus();
        StartApp.idle();
        // the microphone asks the recognizer, prompting with the app's text
        activity.findViewById(R.id.image_additional).performClick();
        assertEquals("Speak now", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        search.setText("Fichtelberg");
        ViewGroup suggestions = activity.findViewById(R.id.fragment_container_suggest);
        assertTrue(StartApp.idleUntil(() -> find(suggestions, "Search for Fichtelberg", R.id.title) != null));
        ((View) find(suggestions, "Search for Fichtelberg", R.id.title).getParent().getParent()).performClick();

        assertTrue(StartApp.idleUntil(() -> find(root, "Fichtelberg loop from Oberwiesenthal", 0) != null));
        View snippet = find(root, "Fichtelberg loop from Oberwiesenthal", 0);
        while (!(snippet instanceof OoiSnippetView)) {
            snippet = (View) snippet.getParent();
        }
        snippet.performClick();

        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OoiDetailFragment));
        Toolbar toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView().findViewById(R.id.toolbar);
        assertTrue(StartApp.idleUntil(() -> "Fichtelberg loop from Oberwiesenthal".equals(String.valueOf(toolbar.getTitle()))));
    }

    /** The shown text view (of the given id, 0: any) whose text starts with the given text. */
    private static TextView find(View view, String text, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (id == 0 || view.getId() == id) && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deepLinkOpensTheToursDetailsPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/1001"));

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof OoiDetailFragment);
        Toolbar toolbar = page.requireView().findViewById(R.id.toolbar);
        StartApp.idleUntil(() -> toolbar.getTitle() != null);
        assertEquals("Fichtelberg loop from Oberwiesenthal", String.valueOf(toolbar.getTitle()));
    }

    /**
     * A5: while the app runs on another tab, a notification's menu-item intent brings up its page (the map search of
     * the audio guide's notification), and the system's app-settings intent brings up the settings page.
     */
    @Test
    public void menuItemAndSettingsIntentsBringUpTheirPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        bottomBar.setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();
        assertTrue(shown(activity) instanceof DiscoverPageModuleFragment);

        controller.newIntent(IntentFactory.createMenuItemIntent(app, "search"));
        StartApp.idle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ListModuleBuilder);
        assertEquals(R.id.bottom_bar_map, bottomBar.getSelectedItemId());

        controller.newIntent(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setClass(app, MainActivity.class));
        StartApp.idle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof SettingsModuleFragment);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}

package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.modules.ChallengesRecommendedModule;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs C5, C6, H7 and L1 from the app's start against the tour API stand-in, and the paging of filtered lists. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class ContentListsJobsTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    // C5: the bottom bar's "Discover" shows the project's discover page with its widgets and lists.
    @Test
    public void discoverPageShowsTheProjectPageWidgets() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof DiscoverPageModuleFragment);
        List<String> wanted = List.of("Welcome", "Tours near the Fichtelberg", "Sights", "PLAN YOUR DAY",
                "Winter on the ridge", "Open the tour planner");
        waitFor(() -> texts(page.getView()).containsAll(wanted) && lists(page).size() == 3
                && lists(page).stream().allMatch(l -> !l.getItems().isEmpty()));
        List<List<String>> ids = new ArrayList<>();
        lists(page).forEach(l -> ids.add(ids(l.getItems())));
        // featured tours, the three tours nearest the Fichtelberg, then the sights
        assertTrue(ids.toString(), ids.contains(List.of("1001", "1003")));
        assertTrue(ids.toString(), ids.stream().anyMatch(l -> l.get(0).equals("1002") && l.containsAll(List.of("1001", "1006"))));
        assertTrue(ids.toString(), ids.stream().anyMatch(l -> l.get(0).equals("2001")));
    }

    // C6: the deep link oois/<a,b,c> lists exactly these objects, in the given order, under the given title; an id the
    // server does not know is left out.
    @Test
    public void ooisLinkListsTheGivenObjects() throws Exception {
        // an error thrown on the main thread would end the app; here it is kept to fail the test
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        MainActivity activity;
        try {
            activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://oois/2001,9999,1003,2004?title=Picks"));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);

        Fragment module = find(activity.getSupportFragmentManager(), MapListModuleFragment.class);
        assertTrue(module != null);
        SnippetListFragment list = find(module.getChildFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 3);
        assertEquals(List.of("2001", "1003", "2004"), ids(list.getItems()));
        assertTrue(texts(module.getView()).contains("Picks"));
    }

    // H7: the challenges link shows the recommended challenges page: the featured challenge and the list of all challenges.
    @Test
    public void challengesLinkShowsFeaturedAndAllChallenges() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://challenges"));

        Fragment module = find(activity.getSupportFragmentManager(), ChallengesRecommendedModule.class);
        assertTrue(module != null);
        waitFor(() -> lists(module).size() == 2 && lists(module).stream().allMatch(l -> !l.getItems().isEmpty()));
        List<List<String>> ids = new ArrayList<>();
        lists(module).forEach(l -> ids.add(ids(l.getItems())));
        assertTrue(ids.toString(), ids.contains(List.of("6001")));
        assertTrue(ids.toString(), ids.contains(List.of("6001", "6002")));
    }

    // A filtered list shows only the hits of its filter, in the API's order, page by page (its end showing loads
    // the next page), and stops at its count: reaching its end then loads no more.
    @Test
    public void filteredListPagesTheHitsUpToItsCount() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        FilterSource source = new FilterSource(FilterQueryX.builder()
                .types(SearchType.TOUR, SearchType.POI, SearchType.HUT).region("3002").build());
        source.setCount(4);
        source.setStartIndex(2); // taken by the list's pager as its page size
        activity.startActivityWithElements(MapListModuleFragment.Companion.newInstance("Oberwiesenthal",
                SnippetListFragment.builder().setDataSource(source)), null);
        StartApp.idle();

        SnippetListFragment list = find(activity.getSupportFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 2);
        RecyclerView view = list.getView().findViewById(R.id.pager_list);
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        waitFor(() -> list.getItems().size() == 4);
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        StartApp.idle();
        assertEquals(List.of("1001", "1002", "1006", "2001"), ids(list.getItems()));
    }

    // L1: with the guide switched on, arriving at a place with guide audio queues its audio for playing
    // (a place farther away than its trigger radius is not), and the guide's notification shows.
    @Test
    public void audioGuidePlaysTheAudioOfThePlaceReached() throws Exception {
        StartApp.launch(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        AudioGuideService service = Robolectric.buildService(AudioGuideService.class,
                new Intent(app, AudioGuideService.class).setAction("action_audio_guide_start")).create().startCommand(0, 1).get();
        assertTrue(service.isActive());
        assertEquals(48563, shadowOf(service).getLastForegroundNotificationId());

        // at the Fichtelberg weather station (2002); the Keilberg tower (2003) is 4 km away
        for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            Location here = new Location(provider);
            here.setLatitude(50.4293);
            here.setLongitude(12.9548);
            here.setAccuracy(5f);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
        }
        SimpleExoPlayer player = AudioGuideManager.Companion.getInstance(app).getExoPlayer();
        waitFor(() -> player.getMediaItemCount() > 0);
        StartApp.idle();
        assertEquals(1, player.getMediaItemCount());
        assertEquals("5102", player.getMediaItemAt(0).mediaId);
        assertTrue(player.getPlayWhenReady());
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue("condition not met in time", StartApp.idleUntil(condition));
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static List<SnippetListFragment> lists(Fragment parent) {
        List<SnippetListFragment> found = new ArrayList<>();
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SnippetListFragment) {
                found.add((SnippetListFragment) fragment);
            } else if (fragment.isAdded()) {
                found.addAll(lists(fragment));
            }
        }
        return found;
    }

    private static List<String> ids(List<OoiSnippet> snippets) {
        List<String> ids = new ArrayList<>();
        snippets.forEach(s -> ids.add(s.getId()));
        return ids;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

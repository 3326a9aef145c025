/*
 * Tests the Map tab of MainActivity under Robolectric: events with coordinates are added on the
 * server, the tab is opened, and the test waits for markers. It finds each marker as a child of
 * the MapView whose content description equals an event name. Clicking a marker must show a card
 * with that event's name, owner and date. The card's details button must open
 * EventDetailsActivity, and a click on the map must hide the card. The main field holds the
 * activity opened by the current test, for use by text and clickMarker.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import net.priratix.eeventtii.ui.EventDetailsActivity;
import net.priratix.eeventtii.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private MainActivity main;

    /** Adds an event of a fresh owner at the given place on the server. */
    private static void addEvent(String owner, String name, String lat, String lon) throws Exception {
        // Each call registers a new owner with a fresh phone number, so owners that share a name
        // still get separate ids.
        int ownerId = Backend.register(owner, Backend.newPhone()).getInt("id");
        // All events share the same fixed time span; only the name and the coordinates, sent as
        // strings, differ.
        Backend.post("add_event.php", new JSONObject().put("user_id", ownerId).put("name", name)
                .put("start_time", "2030-05-01 18:00:00").put("end_time", "2030-05-01 21:00:00")
                .put("location_lat", lat).put("location_long", lon).toString());
    }

    /** Opens the Map tab of MainActivity and waits until the map holds a marker for each title. */
    private MapView openMap(final String... titles) throws Exception {
        Backend.signIn("Viewer");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_map);
        // A one-element array lets the anonymous Callable hand back the MapView it finds, since a
        // captured local must be final.
        final MapView[] map = new MapView[1];
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                map[0] = (MapView) main.findViewById(R.id.mapView);
                for (String title : titles) {
                    // Exactly one marker per title is required, so a duplicate marker fails the
                    // wait just as a missing one does.
                    if (markers(map[0], title).size() != 1) {
                        return false;
                    }
                }
                return true;
            }
        }));
        return map[0];
    }

    /**
     * Collects every direct child of the map whose content description equals the title; for
     * example, an event placed twice would give two views.
     */
    private static List<View> markers(MapView map, String title) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (title.equals(map.getChildAt(i).getContentDescription())) {
                found.add(map.getChildAt(i));
            }
        }
        return found;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks the marker of the title until its card shows (the click listener comes after the markers). */
    private void clickMarker(final MapView map, final String title) {
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                markers(map, title).get(0).performClick();
                // The card must be visible and must show the clicked title, so a card left open by
                // an earlier marker does not pass.
                return main.findViewById(R.id.location_card).getVisibility() == View.VISIBLE
                        && text(R.id.maps_event_card_event_name).equals(title);
            }
        }));
    }

    @Test
    public void mapShowsEachEventAndOpensItsDetails() throws Exception {
        addEvent("Amna", "Map jazz night", "15.603917", "32.538261");
        addEvent("Badr", "Map book fair", "15.551842", "32.504719");
        MapView map = openMap("Map jazz night", "Map book fair");

        clickMarker(map, "Map jazz night");
        assertEquals("Amna", text(R.id.maps_event_card_user_name));
        // A new event has nobody interested yet, so the count reads "0".
        assertEquals("0", text(R.id.event_card_number_of_interested));
        assertTrue(!text(R.id.maps_event_card_date_time).isEmpty());
        // Clicking a second marker while the card is open must replace the card's contents with
        // the other event.
        clickMarker(map, "Map book fair");
        assertEquals("Badr", text(R.id.maps_event_card_user_name));

        // The details button is expected to store the event's name under "name" in the "event"
        // preferences and to start EventDetailsActivity.
        main.findViewById(R.id.maps_event_card_more_details_button).performClick();
        assertEquals("Map book fair", main.getSharedPreferences("event", Context.MODE_PRIVATE).getString("name", null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), next.getComponent().getClassName());
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, next).setup().get();
        assertEquals("Map book fair", ((TextView) details.findViewById(R.id.event_name)).getText().toString());

        // A click on the map itself must hide the card.
        map.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.location_card).getVisibility());
    }

    @Test
    public void eachMarkerMatchesTheEventAtBothItsCoordinates() throws Exception {
        // an event added with its place left empty (AddEvent sends "") comes first on the server
        addEvent("Owner", "Somewhere", "", "");
        // same latitude, other longitude; same longitude, other latitude
        addEvent("Owner", "West stage", "15.612345", "32.401234");
        // East shares its latitude with West and its longitude with South, so each click passes
        // only when the card shows the clicked marker's event and not one that shares a single
        // coordinate with it.
        addEvent("Owner", "East stage", "15.612345", "32.651234");
        addEvent("Owner", "South stage", "15.412345", "32.651234");
        MapView map = openMap("West stage", "East stage", "South stage");
        clickMarker(map, "East stage");
        clickMarker(map, "West stage");
        clickMarker(map, "South stage");
        clickMarker(map, "East stage");
    }

    @Test
    public void leavingDuringTheLoadStillPlacesTheMarkers() throws Exception {
        addEvent("Owner", "Left stage", "15.5", "32.5");
        Backend.signIn("Viewer");
        final MapView map;
        // Both tab changes happen while this test holds the Backend.SERVER monitor, and the marker
        // wait begins only after the block releases it, by which time the Map tab has already been
        // left.
        synchronized (Backend.SERVER) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.navigation);
            navigation.setSelectedItemId(R.id.navigation_map);
            shadowOf(Looper.getMainLooper()).idle();
            // The MapView is kept from the moment the tab was shown, because the check after
            // leaving looks at that same view.
            map = (MapView) main.findViewById(R.id.mapView);
            navigation.setSelectedItemId(R.id.navigation_home);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return markers(map, "Left stage").size() == 1;
            }
        }));
    }
}

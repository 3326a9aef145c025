/*
 * Tests the Interests tab and the boot-started notification service under Robolectric against the
 * server reached through Backend. Each test signs a user in, stores that user's tags and adds
 * tagged events through add_user_tags.php and add_event.php. It then drives MainActivity or
 * StartOnBootService and polls their views or posted notifications with Backend.waitFor. Event
 * names end with the user id, so events left on the server by other tests cannot match a card or
 * notification title. The boot test turns the "flag" preference off in its finally block, and the
 * last test shows that a flag that is off makes the service stop itself.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.priratix.eeventtii.service.StartOnBootService;
import net.priratix.eeventtii.ui.EventDetailsActivity;
import net.priratix.eeventtii.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterestsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the user's tag ids as a JSON array; for example, setTags(7, 1) posts user_id 7 with
     * tags [1].
     */
    private static void setTags(int user, int... tags) throws Exception {
        Backend.post("add_user_tags.php", new JSONObject().put("user_id", user).put("tags", ids(tags)).toString());
    }

    /**
     * An event runs from one second past the day's midnight to the next midnight: for day D the
     * times are "D 00:00:01" and "D+1 00:00:00", since LocalDate prints as yyyy-MM-dd.
     */
    private static void addEvent(int owner, String name, LocalDate day, int... tags) throws Exception {
        Backend.post("add_event.php", new JSONObject().put("user_id", owner).put("name", name)
                .put("start_time", day + " 00:00:01").put("end_time", day.plusDays(1) + " 00:00:00")
                .put("tags", ids(tags)).toString());
    }

    /**
     * Keeps the tags in the given order; no tags give an empty array.
     */
    private static JSONArray ids(int... tags) {
        JSONArray array = new JSONArray();
        for (int tag : tags) {
            array.put(tag);
        }
        return array;
    }

    /** Starts MainActivity as the app does and opens its Interests tab. */
    private MainActivity openInterests() {
        // setup() takes the activity through create, start and resume before the tab is clicked,
        // and idling the main looper then runs the work the click posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Looks only at cards currently attached as children of the RecyclerView and compares their
     * event name text; returns null when none matches, for example before the list has loaded.
     */
    private static View cardNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (name.contentEquals(((TextView) card.findViewById(R.id.event_card_event_name)).getText())) {
                return card;
            }
        }
        return null;
    }

    /**
     * Passes once no_interests is visible with the given string resource, and the list must then
     * be GONE, so the message replaces the list rather than showing beside it.
     */
    private static void waitForText(final MainActivity main, final int message) {
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView text = (TextView) main.findViewById(R.id.no_interests);
                return text.getVisibility() == View.VISIBLE && main.getString(message).contentEquals(text.getText());
            }
        }));
        assertEquals(View.GONE, main.findViewById(R.id.interests_recycler).getVisibility());
    }

    /**
     * All notifications held by Robolectric's shadow NotificationManager; cancelAll empties this
     * list.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void interestsTabListsJustTheEventThatMeetsTheTagsAndOpensIt() throws Exception {
        int user = Backend.signIn("Huda");
        setTags(user, 1);
        final String met = "Oud night " + user;
        String other = "Football " + user;
        // Only this event shares a tag with the user's tag 1; the other event carries only tag 2,
        // so it must not appear.
        addEvent(user, met, LocalDate.now().plusDays(3), 1, 3);
        addEvent(user, other, LocalDate.now().plusDays(3), 2);

        final MainActivity main = openInterests();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.interests_recycler);
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cardNamed(list, met) != null;
            }
        }));
        // The other event's absence is asserted only after the matching card appeared, so the list
        // has loaded by then.
        assertEquals(null, cardNamed(list, other));

        cardNamed(list, met).performClick();
        // The card click must start EventDetailsActivity, which is then built from that same
        // intent to check that it shows the event and its owner.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, opened).setup().get();
        assertEquals(met, ((TextView) details.findViewById(R.id.event_name)).getText().toString());
        assertEquals("Huda", ((TextView) details.findViewById(R.id.owner_name)).getText().toString());
    }

    @Test
    public void showsAPlainMessageWhenNoEventMeetsTheTagsOrThereIsNoNetwork() throws Exception {
        Backend.signIn("Amna");
        // Amna has no tags, so no event can match and the empty-list message shows.
        waitForText(openInterests(), R.string.interests_empty);

        // A null active network makes the second load show the connection message instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitForText(openInterests(), R.string.check_internet_connection);
    }

    @Test
    public void bootStartsTheServiceThatNotifiesOfAnEventOfInterestStartingToday() throws Exception {
        int user = Backend.signIn("Sami");
        setTags(user, 4);
        final String today = "Gallery opening " + user;
        // Two events of today and one of tomorrow all carry the user's tag 4, so only the two of
        // today must be notified.
        addEvent(user, today, LocalDate.now(), 4);
        addEvent(user, "Book club " + user, LocalDate.now(), 4);
        addEvent(user, "Art fair " + user, LocalDate.now().plusDays(1), 4);

        // Idling the main looper delivers the boot broadcast, and the shadow application records
        // the service that the receiver started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StartOnBootService.class.getName(), started.getComponent().getClassName());

        ServiceController<StartOnBootService> service =
                Robolectric.buildService(StartOnBootService.class, started).create().startCommand(0, 1);
        try {
            // the service polls once every 10 s; each event of today has its own notification
            assertTrue(Backend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return notifications().size() == 2;
                }
            }));
            // The first notification is expected to belong to the first event added.
            assertEquals(today, notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            // dismissed, they are not posted again by the next polls
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // This passes only if waitFor returns false, that is, if no notification reappears
            // during its whole wait.
            assertFalse(Backend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !notifications().isEmpty();
                }
            }));
        } finally {
            // Turning the flag off and destroying the service in finally ends the polling even
            // when an assertion above fails.
            app.getSharedPreferences("userCredentials", Context.MODE_PRIVATE).edit().putBoolean("flag", false).commit();
            service.destroy();
        }
    }

    @Test
    public void flagOffStopsTheServiceBeforeItPolls() throws Exception {
        int user = Backend.signIn("Omer");
        setTags(user, 5);
        addEvent(user, "Food fest " + user, LocalDate.now(), 5);
        // The flag is off before the service starts, so its first start must stop it.
        app.getSharedPreferences("userCredentials", Context.MODE_PRIVATE).edit().putBoolean("flag", false).commit();

        final StartOnBootService service =
                Robolectric.buildService(StartOnBootService.class).create().startCommand(0, 1).get();
        long start = System.currentTimeMillis();
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        }));
        // Stopping within 5 s, well under the 10 s poll interval, shows that it stopped before its
        // first poll, and so nothing was posted.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(notifications().isEmpty());
    }
}

/*
 * Robolectric tests of the home event list in MainActivity against the server reached through
 * Backend. They check card contents, comment tints, the update dialog, the no-network, unreachable
 * and refused panels, refresh, card clicks and loads that overlap or are interrupted. start()
 * stores the activity in a field that the card, home and shows helpers read, so each test seeds
 * server data and signs in before calling it. card() finds an event's adapter position by name,
 * scrolls to it and lets the main looper run before reading the bound view. Shared state such as
 * AppConfig.URL, the active network and the server's latest version is changed only within a test
 * and restored where the code does it.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.priratix.eeventtii.adapters.CustomAdapter;
import net.priratix.eeventtii.fragments.HomeFragment;
import net.priratix.eeventtii.ui.AttendEvent;
import net.priratix.eeventtii.ui.EventDetailsActivity;
import net.priratix.eeventtii.ui.MainActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.PrettyTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * HH is the 24-hour field, which matches the server's time strings.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by start() and null until then; every helper that reads views goes through it.
     */
    private MainActivity main;

    /** Adds an event of the given owner on the server; returns its id. */
    private static int addEvent(int owner, String name, LocalDateTime start) throws Exception {
        // Each event has tag 1 and ends two hours after it starts; the server's integer event_id
        // is returned.
        return new JSONObject(Backend.post("add_event.php", new JSONObject().put("user_id", owner).put("name", name)
                .put("start_time", start.format(TIME)).put("end_time", start.plusHours(2).format(TIME))
                .put("tags", new JSONArray().put(1)).toString())).getInt("event_id");
    }

    private static JSONObject register(String name) throws Exception {
        // A fresh phone makes each call register a new user even when names repeat.
        return Backend.register(name, Backend.newPhone());
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private HomeFragment home() {
        // The cast assumes the home fragment fills fragments_container; it fails if another
        // fragment is there.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** The card of the event with this name, scrolled into view, or null. */
    private View card(String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_all_events_recycler);
        CustomAdapter adapter = (CustomAdapter) list.getAdapter();
        // Before the list has an adapter the loop does not run, so null is returned and shows()
        // keeps waiting.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getEvent(i).getName())) {
                list.scrollToPosition(i);
                // Running the main looper for 100 ms lets the scroll and layout finish before the
                // view holder is looked up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                View card = list.findViewHolderForAdapterPosition(i).itemView;
                // The bound view must also show the name, so a holder still showing another event
                // yields null.
                return name.equals(text(card, R.id.event_card_event_name)) ? card : null;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shows(final String name) {
        return Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card(name) != null;
            }
        });
    }

    private boolean panelShows() {
        return Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test passes once the internet_before panel is visible.
                return main.findViewById(R.id.internet_before).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting null makes getActiveNetworkInfo return null, which is the no-network state.
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    private static NetworkInfo network() {
        return ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Test
    public void showsTheEventsOfAnotherUserWithOwnerCountsAndTime() throws Exception {
        // The phone number makes the owner's name unique to this run.
        JSONObject owner = register("Owner" + Backend.newPhone());
        int ownerId = owner.getInt("id");
        // the next 12:30 at least 10 minutes ahead: a 12-hour clock pattern would read it 12 hours early
        LocalDateTime noon = LocalDateTime.now().withHour(12).withMinute(30).withSecond(0).withNano(0);
        // For example, at 12:25 today's 12:30 is before 12:35, so tomorrow's 12:30 is used.
        if (noon.isBefore(LocalDateTime.now().plusMinutes(10))) {
            noon = noon.plusDays(1);
        }
        String later = "Later " + ownerId;
        String now = "Now " + ownerId;
        int laterId = addEvent(ownerId, later, noon);
        // Starting an hour ago and ending an hour from now puts this event in progress while the
        // test runs.
        addEvent(ownerId, now, LocalDateTime.now().minusHours(1));
        // Ten more events for tomorrow make the list longer than the screen.
        for (int i = 0; i < 10; i++) {
            addEvent(ownerId, "More " + i + " " + ownerId, LocalDateTime.now().plusDays(1));
        }
        int viewer = Backend.signIn("Viewer");
        for (String comment : new String[] {"Nice", "See you"}) {
            Backend.post("add_comment_to_event.php", new JSONObject().put("user_id", viewer).put("event_id", laterId)
                    .put("parent_comment_id", 0).put("comment", comment).toString());
        }
        start();

        assertTrue(shows(later));
        assertTrue(shows(now));
        // more cards than fit on the screen: the list inside the scroll view lays out every one
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_all_events_recycler);
        int last = list.getAdapter().getItemCount() - 1;
        // Every item has a child view, and the last child shows the last event.
        assertEquals(last + 1, list.getChildCount());
        assertEquals(((CustomAdapter) list.getAdapter()).getEvent(last).getName(),
                text(list.getChildAt(last), R.id.event_card_event_name));
        // Card values are compared with what the server returns for the same viewer.
        JSONArray events = new JSONObject(Backend.post("get_all_events.php",
                new JSONObject().put("user_id", viewer).toString())).getJSONArray("event");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("name").equals(later) || event.getString("name").equals(now)) {
                View card = card(event.getString("name"));
                assertEquals(owner.getString("name"), text(card, R.id.event_card_by));
                assertEquals(event.getString("interests"), text(card, R.id.event_card_number_of_interested));
                // The shown comment count is the length of the event's comment_ids array.
                assertEquals(event.getJSONArray("comment_ids").length() + "", text(card, R.id.event_card_comments_number));
            }
        }
        // Two comments were posted on this event.
        assertEquals("2", text(card(later), R.id.event_card_comments_number));
        assertEquals(main.getString(R.string.happeining_now), text(card(now), R.id.event_card_date_time));
        // The expected label is PrettyTime's relative phrase for the start time, read in the local
        // time zone.
        assertEquals(new PrettyTime().format(Timestamp.valueOf(noon)), text(card(later), R.id.event_card_date_time));
        // A normal load shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreadCommentsAreTintedForTheOwnerOnly() throws Exception {
        int other = register("Commenter").getInt("id");
        // The owner signs in last, so the owner is the current user when the list loads.
        int owner = Backend.signIn("Owner");
        String name = "Commented " + owner;
        int id = addEvent(owner, name, LocalDateTime.now().plusDays(2));
        Backend.post("add_comment_to_event.php", new JSONObject().put("user_id", other).put("event_id", id)
                .put("parent_comment_id", 0).put("comment", "Hello").toString());
        start();
        assertTrue(shows(name));
        int pressed = main.getResources().getColor(R.color.colorPressed);
        // For the owner, the unread comment count is drawn in colorPressed.
        assertEquals(pressed, ((TextView) card(name).findViewById(R.id.event_card_comments_number)).getCurrentTextColor());

        // Another user now views the same event, and the count must not use that colour.
        Backend.signIn("Viewer");
        start();
        assertTrue(shows(name));
        assertFalse(pressed == ((TextView) card(name).findViewById(R.id.event_card_comments_number)).getCurrentTextColor());
    }

    @Test
    public void newerVersionAsksToUpdateFromGooglePlay() throws Exception {
        Backend.signIn("Updater");
        // The server is made to report a different latest version; the finally block puts it back
        // even if no dialog appears.
        Backend.SERVER.setLatestVersion("0.1.9");
        try {
            start();
            assertTrue(Backend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null;
                }
            }));
        } finally {
            Backend.SERVER.setLatestVersion("0.1.8");
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The update dialog cannot be dismissed without choosing.
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(AppConfig.GOOGLE_PLAY, play.getDataString());
        // Pressing the button opens AppConfig.GOOGLE_PLAY with ACTION_VIEW and finishes the main
        // activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutNetworkThePanelShowsAndTryAgainLoadsOnceItIsBack() throws Exception {
        String name = "Offline " + Backend.newPhone();
        addEvent(register("Offline").getInt("id"), name, LocalDateTime.now().plusDays(3));
        Backend.signIn("Viewer");
        // The current network is kept so it can be restored later.
        NetworkInfo network = network();
        setNetwork(null);
        start();
        assertTrue(panelShows());
        // Retrying while still offline keeps the panel up and the list hidden.
        main.findViewById(R.id.try_again).performClick();
        assertTrue(panelShows());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_all_events_recycler).getVisibility());

        // With the network back, one retry loads the list and hides the panel.
        setNetwork(network);
        main.findViewById(R.id.try_again).performClick();
        assertTrue(shows(name));
        assertEquals(View.GONE, main.findViewById(R.id.internet_before).getVisibility());
    }

    @Test
    public void unreachableServerShowsThePanelAndTryAgainLoads() throws Exception {
        String name = "Away " + Backend.newPhone();
        addEvent(register("Away").getInt("id"), name, LocalDateTime.now().plusDays(3));
        Backend.signIn("Viewer");
        String url = AppConfig.URL;
        int closed;
        // The socket is closed at the end of the block, so the port is free and refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppConfig.URL = "http://127.0.0.1:" + closed + "/html/android/eventor/";
        try {
            start();
            assertTrue(panelShows());
        } finally {
            // The URL is restored before the retry, so the retry reaches the working server.
            AppConfig.URL = url;
        }
        main.findViewById(R.id.try_again).performClick();
        assertTrue(shows(name));
    }

    @Test
    public void refreshShowsANewEvent() throws Exception {
        int owner = register("Fresh").getInt("id");
        String first = "First " + owner;
        addEvent(owner, first, LocalDateTime.now().plusDays(2));
        Backend.signIn("Viewer");
        start();
        assertTrue(shows(first));
        String second = "Second " + owner;
        addEvent(owner, second, LocalDateTime.now().plusDays(2));
        // card() does not wait, so this checks the new event is absent before the refresh.
        assertEquals(null, card(second));
        // The fragment's refresh handler is called directly.
        home().onRefresh();
        assertTrue(shows(second));
    }

    @Test
    public void cardOpensDetailsWithItsExtrasAndAttendOpensTheScanner() throws Exception {
        int owner = register("Tapped").getInt("id");
        String name = "Tapped " + owner;
        addEvent(owner, name, LocalDateTime.now().plusDays(2));
        Backend.signIn("Viewer");
        start();
        assertTrue(shows(name));
        card(name).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(name, details.getStringExtra("name"));
        // by_id carries the owner's name, which contains "Tapped".
        assertTrue(details.getStringExtra("by_id").contains("Tapped"));
        assertNotNull(details.getStringExtra("id"));
        assertTrue(details.getStringExtra("start_time").startsWith(LocalDateTime.now().plusDays(2).toLocalDate().toString()));

        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_attend));
        Intent attend = shadowOf(main).getNextStartedActivity();
        assertEquals(AttendEvent.class.getName(), attend.getComponent().getClassName());
        assertTrue(attend.getBooleanExtra("flag", false));
    }

    @Test
    public void aClickBeforeLayoutIsIgnoredAndAReusedCardDropsTheLastEventsTints() throws Exception {
        int other = register("Pictured").getInt("id");
        // The other user gets a non-empty user_image.
        Backend.post("update_user_profile.php", new JSONObject().put("user_id", other).put("name", "Pictured")
                .put("email", "p@example.com").put("user_image", "AAAA").toString());
        String pictured = "Pictured " + other;
        addEvent(other, pictured, LocalDateTime.now().plusDays(2));
        int owner = Backend.signIn("Owner");
        String mine = "Mine " + owner;
        int id = addEvent(owner, mine, LocalDateTime.now().plusDays(2));
        Backend.post("add_comment_to_event.php", new JSONObject().put("user_id", other).put("event_id", id)
                .put("parent_comment_id", 0).put("comment", "Hello").toString());
        start();
        assertTrue(shows(mine) && shows(pictured));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_all_events_recycler);
        View card = card(mine);
        // After notifyDataSetChanged the holders have no valid adapter position until the next
        // layout, and a click in that window must start nothing.
        list.getAdapter().notifyDataSetChanged();
        card.performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // card() runs the looper again, so the list is laid out before the holder is rebound.
        card = card(mine);
        // The owner's card, tinted for an unread comment, is bound to the other user's event the
        // way a recycled holder would be. It must then show no tint and the primary text colour.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(card), list.getChildAdapterPosition(card(pictured)));
        assertEquals(pictured, text(card, R.id.event_card_event_name));
        assertEquals(null, ((ImageView) card.findViewById(R.id.eventor_img)).getColorFilter());
        assertEquals(null, ((ImageView) card.findViewById(R.id.comment_img)).getColorFilter());
        assertEquals(main.getResources().getColor(R.color.textPrimary),
                ((TextView) card.findViewById(R.id.event_card_comments_number)).getCurrentTextColor());
    }

    /**
     * Counts live threads whose names start with "Timer-", the default name java.util.Timer gives
     * its thread.
     */
    private static int timers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void leavingDuringALoadEndsItWithoutACrashAndStopsTheAdTimer() throws Exception {
        Backend.signIn("Leaver");
        // This is the baseline thread count before the activity exists.
        final int timers = timers();
        final RecyclerView list;
        // The activity starts and leaves home for the favourites tab while this thread holds
        // Backend.SERVER's monitor.
        synchronized (Backend.SERVER) {
            start();
            list = (RecyclerView) main.findViewById(R.id.fragment_all_events_recycler);
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_favorite);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The load must still finish and set an adapter, and the Timer thread count must
                // return to the baseline.
                return list.getAdapter() != null && timers() == timers;
            }
        }));
    }

    @Test
    public void refreshDuringALoadShowsEachEventOnce() throws Exception {
        addEvent(register("Twice").getInt("id"), "Twice", LocalDateTime.now().plusDays(1));
        int viewer = Backend.signIn("Viewer");
        // This is the number of events the server returns for this viewer.
        int count = new JSONObject(Backend.post("get_all_events.php", "{\"user_id\":" + viewer + "}")).getJSONArray("event").length();
        // The first load and the refresh are both started while the monitor is held, so they
        // overlap.
        synchronized (Backend.SERVER) {
            start();
            home().onRefresh();
        }
        // ends after both loads: AsyncTasks run one at a time
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get();
        // Idling runs the main-thread results the two loads posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The list must hold each server event once, not once per load.
        assertEquals(count, ((RecyclerView) main.findViewById(R.id.fragment_all_events_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refusedLoadShowsThePanelAndStopsTheProgress() throws Exception {
        Backend.signIn("Viewer");
        // A local server on a free loopback port answers every path with status 200 and success 0.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = "{\"success\":0}".getBytes();
                // The length passed is the exact byte count of the body.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        refusing.start();
        String url = AppConfig.URL;
        AppConfig.URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/html/android/eventor/";
        try {
            start();
            assertTrue(panelShows());
        } finally {
            AppConfig.URL = url;
            // stop(0) shuts the server down without waiting.
            refusing.stop(0);
        }
        // A refused load must also hide the progress bar.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }
}

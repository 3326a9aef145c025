/*
 * Tests the profile screens under Robolectric against the server through Backend: the profile tab
 * of MainActivity, the Followers and Following lists, UserProfile, and the language, About and
 * Sponsors menu items. It also checks how each screen copes with empty data, a refused request, no
 * network or an unreachable server. Tests sign users in and add follows and events through the
 * server's PHP endpoints. They then open screens and poll views, toasts, dialogs and the server's
 * count of a user's followings until these agree. Two pieces of static state are changed and put
 * back: the default time zone, set before each test and restored after it, and AppConfig.URL,
 * pointed at a closed port inside try blocks whose finally restores it.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import net.priratix.eeventtii.ui.Followers;
import net.priratix.eeventtii.ui.Following;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.UserProfile;
import net.priratix.eeventtii.ui.general.About;
import net.priratix.eeventtii.ui.general.Sponsors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The default zone in place before the test, put back by restore.
     */
    private TimeZone zone;

    /** A zone where it is now about 09:30, so that 12:30 today is a later hour whenever the test runs. */
    @Before
    public void morning() {
        zone = TimeZone.getDefault();
        long day = 1440;
        // Minutes to add to UTC so that the local clock reads 09:30 (570 minutes), taken modulo a
        // day. At 14:00 UTC (840) this gives (570 - 840 + 1440) % 1440 = 1170, which is more than
        // half a day and so becomes 1170 - 1440 = -270, that is UTC-04:30. Keeping the offset
        // within half a day keeps it within the range that ZoneOffset accepts.
        long offset = (570 - System.currentTimeMillis() / 60000 % day + day) % day;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 * (int) (offset > day / 2 ? offset - day : offset))));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /**
     * Fails with the given text as its message when Backend.waitFor reports that the condition did
     * not come to hold.
     */
    private static void await(String what, Callable<Boolean> condition) {
        assertTrue(what, Backend.waitFor(condition));
    }

    private static void follow(int user, int eventor) throws Exception {
        // Ids are sent as JSON strings here, while the following check sends user_id as a number.
        Backend.post("add_following.php", "{\"user_id\":\"" + user + "\",\"eventor_id\":\"" + eventor + "\"}");
    }

    /**
     * Counts the entries in the data array that the server returns for the user's followings, so
     * tests can wait until a click has reached the server.
     */
    private static Callable<Boolean> following(final int user, final int expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new JSONObject(Backend.post("get_my_following.php", "{\"user_id\":" + user + "}"))
                        .getJSONArray("data").length() == expected;
            }
        };
    }

    /** An event of the owner from 12:30 to 14:30, daysAhead days from today. */
    private static void event(int owner, String name, int daysAhead) throws Exception {
        // Calendar and SimpleDateFormat use the default zone set before the test, where the clock
        // reads about 09:30, so a 12:30 event today is still to come and one yesterday has passed.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, daysAhead);
        String day = new SimpleDateFormat("yyyy-MM-dd ").format(date.getTime());
        Backend.post("add_event.php", new JSONObject().put("user_id", owner).put("name", name)
                .put("start_time", day + "12:30:00").put("end_time", day + "14:30:00").toString());
    }

    /** MainActivity (started by the intent, or as the launcher does) with its profile tab chosen and loaded. */
    private static Activity profile(Intent intent) {
        final Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The navigation_notifications item is the one that opens the profile tab.
        main.findViewById(R.id.navigation_notifications).performClick();
        await("profile tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The following-count view existing shows the tab is inflated, and a GONE progress
                // bar shows its load has ended.
                return main.findViewById(R.id.user_profile_following) != null
                        && main.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the first view with that id under root shows the text. */
    private static void shows(final View root, final int id, final String expected) {
        await(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) root.findViewById(id)).getText().toString().equals(expected);
            }
        });
    }

    /** Starts the screen that the activity opened last. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        // Builds the expected activity from the very intent the shadow recorded, so the new screen
        // receives the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static String rows(final RecyclerView list, final int textId, final int expected) {
        final List<String> texts = new ArrayList<>();
        await(expected + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is rebuilt on each poll, so the returned text, for example "[Bea,
                // Cid]", comes from the check that passed, in child order.
                texts.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
                }
                // The RecyclerView itself must be visible too, so rows hidden behind an empty or
                // progress view do not count.
                return list.getVisibility() == View.VISIBLE && texts.size() == expected;
            }
        });
        return texts.toString();
    }

    private static String tab(Activity activity, int position, int recycler) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Selecting the other tab first makes the wanted tab's selection a real change even if
        // that tab was already chosen; this assumes exactly two tabs, at positions 0 and 1.
        tabs.getTabAt(1 - position).select();
        tabs.getTabAt(position).select();
        return rows((RecyclerView) activity.findViewById(recycler), R.id.event_card_event_name, 1);
    }

    private static Toolbar toolbar(Activity main) {
        return (Toolbar) main.findViewById(R.id.user_profile_toolbar);
    }

    private static Activity menu(Activity main, int item) {
        // Runs the toolbar menu item as if it were chosen, with no flags, and returns the same
        // activity so calls can be chained.
        toolbar(main).getMenu().performIdentifierAction(item, 0);
        return main;
    }

    /** The About menu label and the profile tab's label. */
    private static String labels(Activity main) {
        return toolbar(main).getMenu().findItem(R.id.action_about).getTitle() + "|"
                + ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu()
                .findItem(R.id.navigation_notifications).getTitle();
    }

    /** Clicks the button and waits until it shows the label, the server agrees and the app's dialog is gone. */
    private static void press(final TextView button, final String label, final Callable<Boolean> server) {
        // Dialogs shown before the click are counted, so only a dialog shown afterwards and since
        // dismissed satisfies the wait.
        final int shown = ShadowDialog.getShownDialogs().size();
        button.performClick();
        await("button shows " + label, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return button.getText().toString().equals(label) && server.call()
                        && ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Opens the list from the profile's count and waits for its one row, Bea. */
    private static Activity list(Activity main, int count, Class<? extends Activity> screen) {
        main.findViewById(count).performClick();
        Activity list = next(main, screen);
        assertEquals("[Bea]", rows((RecyclerView) list.findViewById(R.id.rv), R.id.name, 1));
        return list;
    }

    private static TextView button(Activity list) {
        // The follow button of the first child row.
        return (TextView) ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.follow);
    }

    /** The button unfollows Bea, then follows her again. */
    private static void toggle(TextView button, int a) {
        // Starts from Unfollow because Adam follows Bea; the counts 0 and then 1 are Adam's
        // followings on the server after each press.
        assertEquals("Unfollow", button.getText().toString());
        press(button, "Follow", following(a, 0));
        press(button, "Unfollow", following(a, 1));
    }

    @Test
    public void profilesCountFollowersAndFollowing() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        follow(a, b);
        assertEquals("1", text(profile(null), R.id.user_profile_following));
        // Overwrites the stored signed-in id with Bea's, so the next profile tab loads Bea's
        // profile, whose one follower is Adam.
        RuntimeEnvironment.getApplication().getSharedPreferences("userCredentials", Context.MODE_PRIVATE)
                .edit().putInt("id", b).commit();
        assertEquals("1", text(profile(null), R.id.user_profile_followers));
    }

    @Test
    public void profileSplitsComingAndPastEvents() throws Exception {
        int b = Backend.signIn("Bea");
        event(b, "Later today", 0);
        event(b, "Yesterday", -1);
        Activity main = profile(null);
        // The count includes both the past event and the one still to come.
        assertEquals("2", text(main, R.id.user_profile_number_of_events));
        // Tab 0 holds the coming events and tab 1 the past ones.
        assertEquals("[Later today]", tab(main, 0, R.id.rvUserProfile));
        assertEquals("[Yesterday]", tab(main, 1, R.id.rvUserProfile));
    }

    @Test
    public void listButtonsUnfollowAndFollow() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        follow(a, b);
        // Bea also follows Adam, so she appears in both his Following and his Followers lists,
        // each time with an Unfollow button.
        follow(b, a);
        Activity main = profile(null);
        toggle(button(list(main, R.id.following, Following.class)), a);
        toggle(button(list(main, R.id.followers, Followers.class)), a);
    }

    @Test
    public void userProfileFromARowUnfollowsAndFollows() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        follow(a, b);
        Activity list = list(profile(null), R.id.following, Following.class);
        ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(0).performClick();
        Activity user = next(list, UserProfile.class);
        assertEquals("Bea", text(user, R.id.name));
        // Bea's follower count, made up of Adam alone, must read 1 on her profile.
        shows(user.findViewById(R.id.followers), R.id.followers_count, "1");
        toggle((TextView) user.findViewById(R.id.follow), a);
    }

    @Test
    public void arabicMenuShowsArabicLabelsAndEnglishBringsThemBack() throws Exception {
        Backend.signIn("Adam");
        Activity main = menu(profile(null), R.id.action_ar);
        // Choosing Arabic finishes the activity, and the intent it started is used to build the
        // Arabic MainActivity.
        assertTrue(main.isFinishing());
        Activity arabic = profile(shadowOf(main).getNextStartedActivity());
        // Both the About item and the profile tab label must change to Arabic, and English must
        // bring back "About|Profile".
        assertEquals("حول التطبيق|الملف الشخصي", labels(arabic));
        assertEquals("About|Profile", labels(profile(shadowOf(menu(arabic, R.id.action_en)).getNextStartedActivity())));
    }

    @Test
    public void aboutOpens() throws Exception {
        Backend.signIn("Adam");
        Activity about = next(menu(profile(null), R.id.action_about), About.class);
        // Only the "Version " prefix is checked.
        assertTrue(text(about, R.id.about_version).startsWith("Version "));
    }

    @Test
    public void sponsorsOpens() throws Exception {
        Backend.signIn("Adam");
        Activity sponsors = next(menu(profile(null), R.id.action_sponsors), Sponsors.class);
        // The sponsor list must show the expected name in its first row.
        shows(sponsors.findViewById(R.id.rv), R.id.name, "Sample Tech");
    }

    // ---------------------------------------------------------------- the rules these rest on

    @Test
    public void emptyListsAndNoEventsShowTheirEmptyViews() throws Exception {
        Backend.signIn("Adam");
        Activity main = profile(null);
        // A freshly signed-in user with no events gets the no_events view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_events).getVisibility());
        for (int count : new int[] {R.id.followers, R.id.following}) {
            main.findViewById(count).performClick();
            // Each count opens its own list screen, and both must end with the empty view shown
            // and the progress view gone.
            final Activity list = next(main, count == R.id.followers ? Followers.class : Following.class);
            await("empty view", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                            && list.findViewById(R.id.progress).getVisibility() == View.GONE;
                }
            });
        }
    }

    /** UserProfile as a list row opens it. */
    private static Activity userProfile(int id) {
        // All extras go in as strings, including the id and the literal "null" for the image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class)
                .putExtra("id", "" + id).putExtra("name", "Bea").putExtra("image", "null").putExtra("followed", "false");
        return Robolectric.buildActivity(UserProfile.class, intent).setup().get();
    }

    @Test
    public void userProfileSplitsEventsByTheirHour() throws Exception {
        int b = Backend.signIn("Bea");
        event(b, "Later today", 0);
        event(b, "Yesterday", -1);
        Backend.signIn("Adam");
        Activity user = userProfile(b);
        // The same split as on the profile tab, checked here on UserProfile's rv list.
        assertEquals("[Later today]", tab(user, 0, R.id.rv));
        assertEquals("[Yesterday]", tab(user, 1, R.id.rv));
    }

    @Test
    public void refusedUnfollowShowsAMessageAndKeepsTheButton() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        // Adam follows nobody, so his following count on the server is zero; after the click the
        // test expects the failure toast, the label Unfollow, and a count that is still zero.
        TextView button = (TextView) userProfile(b).findViewById(R.id.follow);
        button.performClick();
        await("message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "That did not work, please try again".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Unfollow", button.getText().toString());
        assertTrue(following(a, 0).call());
    }

    private static View row(Activity list, int row) {
        // Rows are fetched by adapter position through their view holders rather than by child
        // index, which works only for a row that is laid out.
        return ((RecyclerView) list.findViewById(R.id.rv)).findViewHolderForAdapterPosition(row).itemView;
    }

    private static TextView button(Activity list, int row) {
        return (TextView) row(list, row).findViewById(R.id.follow);
    }

    /** Clicks the row's button and waits until that row shows the label, the server agrees and the dialog is gone. */
    private static void tap(final Activity list, final int row, final String label, final Callable<Boolean> server) {
        // Makes the same checks as press, but looks the button up again on each poll, so a rebound
        // row is read afresh.
        final int shown = ShadowDialog.getShownDialogs().size();
        button(list, row).performClick();
        await("row " + row + " shows " + label, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return button(list, row).getText().toString().equals(label) && server.call()
                        && ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void listRowsKeepTheirOwnFollowStateAndAFailureRestoresTheButton() throws Exception {
        int b = Backend.signIn("Bea");
        int c = Backend.signIn("Cid");
        int a = Backend.signIn("Adam");
        // Adam and each of Bea and Cid follow one another, so both lists show both users with
        // Unfollow.
        for (int other : new int[] {b, c}) {
            follow(a, other);
            follow(other, a);
        }
        Activity main = profile(null);
        for (int count : new int[] {R.id.following, R.id.followers}) {
            main.findViewById(count).performClick();
            Activity list = next(main, count == R.id.followers ? Followers.class : Following.class);
            assertEquals("[Bea, Cid]", rows((RecyclerView) list.findViewById(R.id.rv), R.id.name, 2));
            // Each tap is checked against Adam's following count on the server: unfollowing Bea
            // leaves 1 and Cid 0, and following them back gives 1 and then 2, so a row acting on
            // the other row's user would break a count.
            tap(list, 0, "Follow", following(a, 1));
            row(list, 1).performClick();
            // At this point row 1's click must pass "false" as its followed extra.
            assertEquals("false", shadowOf(list).getNextStartedActivity().getStringExtra("followed"));
            tap(list, 1, "Follow", following(a, 0));
            tap(list, 0, "Unfollow", following(a, 1));
            tap(list, 1, "Unfollow", following(a, 2));

            // the server refuses, then cannot be reached: the button shows Unfollow again
            Backend.post("unfollow.php", "{\"user_id\":\"" + a + "\",\"eventor_id\":\"" + b + "\"}");
            tap(list, 0, "Unfollow", following(a, 1));
            // Following Bea again puts the count back to 2 before the unreachable case.
            follow(a, b);
            String url = AppConfig.URL;
            // A ServerSocket on port 0 takes a free local port and is closed when the try ends, so
            // requests to that port are refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                AppConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/html/android/eventor/";
            }
            // Clearing earlier toasts means the assertion after the tap sees only the message from
            // this failure.
            ShadowToast.reset();
            try {
                tap(list, 0, "Unfollow", following(a, 2));
            } finally {
                AppConfig.URL = url;
            }
            // Both the refusal and the unreachable server leave Adam following Bea and Cid, so the
            // second pass over Followers starts from the same state.
            assertEquals("That did not work, please try again", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Points the app at a closed port; returns the URL to restore. */
    private static String unreachable() throws Exception {
        // The caller must put the returned URL back in a finally block.
        String url = AppConfig.URL;
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/html/android/eventor/";
        }
        return url;
    }

    private static void emptyViews() {
        for (Class<?> screen : new Class<?>[] {Followers.class, Following.class}) {
            // Each screen is built with no extras.
            final Activity list = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            await("empty " + screen, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                            && list.findViewById(R.id.progress).getVisibility() == View.GONE;
                }
            });
        }
    }

    @Test
    public void followListsShowTheEmptyViewWhenRefusedOrUnreachable() throws Exception {
        emptyViews(); // no one signed in: the server answers success 0
        String url = unreachable();
        try {
            // The same empty views must show when the server cannot be reached.
            emptyViews();
        } finally {
            AppConfig.URL = url;
        }
    }

    @Test
    public void userProfileCopesWithNoNetworkAndAnUnreachableServer() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the past tab of UserProfile must still end on the no_events
        // view.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity offline = userProfile(b);
        ((TabLayout) offline.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_events).getVisibility());
        // With the network back, the unreachable URL is then used for both followed states.
        shadowOf(manager).setActiveNetworkInfo(network);
        String url = unreachable();
        try {
            for (String followed : new String[] {"false", "true"}) {
                // This intent carries no name extra.
                final Activity user = Robolectric.buildActivity(UserProfile.class, new Intent(RuntimeEnvironment.getApplication(),
                        UserProfile.class).putExtra("id", "" + b).putExtra("image", "null").putExtra("followed", followed)).setup().get();
                await("no events", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return user.findViewById(R.id.progress).getVisibility() == View.GONE
                                && user.findViewById(R.id.no_events).getVisibility() == View.VISIBLE;
                    }
                });
                // A followed value of "true" must end on Follow and "false" on Unfollow, with Adam
                // still following nobody on the server.
                press((TextView) user.findViewById(R.id.follow), followed.equals("true") ? "Follow" : "Unfollow", following(a, 0));
            }
        } finally {
            AppConfig.URL = url;
        }
    }

    @Test
    public void firstLoadShowsTheUpcomingEventsOnly() throws Exception {
        int b = Backend.signIn("Bea");
        event(b, "Later today", 0);
        event(b, "Yesterday", -1);
        // Without any tab being selected, the first load must list only the event still to come.
        assertEquals("[Later today]", rows((RecyclerView) profile(null).findViewById(R.id.rvUserProfile), R.id.event_card_event_name, 1));
    }

    @Test
    public void tabChosenDuringTheLoadShowsItsEvents() throws Exception {
        // Bea is signed in and owns the one past event.
        event(Backend.signIn("Bea"), "Yesterday", -1);
        Activity main;
        // The tab is opened and the past tab chosen while this test holds Backend.SERVER's
        // monitor, and the rows are awaited only after that monitor is released.
        synchronized (Backend.SERVER) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.navigation_notifications).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        }
        assertEquals("[Yesterday]", rows((RecyclerView) main.findViewById(R.id.rvUserProfile), R.id.event_card_event_name, 1));
    }

    @Test
    public void unreachableServerOrNoNetworkStopsTheProgressWithAMessage() throws Exception {
        Backend.signIn("Adam");
        String url = unreachable();
        try {
            // With the server unreachable, profile() returns only once the progress bar is GONE,
            // so the load must end rather than keep spinning.
            profile(null);
        } finally {
            AppConfig.URL = url;
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network for the second load; its toast is the one checked at the end.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            profile(null);
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
        assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
    }
}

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

    private TimeZone zone;

    /** A zone where it is now about 09:30, so that 12:30 today is a later hour whenever the test runs. */
    @Before
    public void morning() {
        zone = TimeZone.getDefault();
        long day = 1440;
        long offset = (570 - System.currentTimeMillis() / 60000 % day + day) % day;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 * (int) (offset > day / 2 ? offset - day : offset))));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static void await(String what, Callable<Boolean> condition) {
        assertTrue(what, Backend.waitFor(condition));
    }

    private static void follow(int user, int eventor) throws Exception {
        Backend.post("add_following.php", "{\"user_id\":\"" + user + "\",\"eventor_id\":\"" + eventor + "\"}");
    }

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
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, daysAhead);
        String day = new SimpleDateFormat("yyyy-MM-dd ").format(date.getTime());
        Backend.post("add_event.php", new JSONObject().put("user_id", owner).put("name", name)
                .put("start_time", day + "12:30:00").put("end_time", day + "14:30:00").toString());
    }

    /** MainActivity (started by the intent, or as the launcher does) with its profile tab chosen and loaded. */
    private static Activity profile(Intent intent) {
        final Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.navigation_notifications).performClick();
        await("profile tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static String rows(final RecyclerView list, final int textId, final int expected) {
        final List<String> texts = new ArrayList<>();
        await(expected + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
                }
                return list.getVisibility() == View.VISIBLE && texts.size() == expected;
            }
        });
        return texts.toString();
    }

    private static String tab(Activity activity, int position, int recycler) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1 - position).select();
        tabs.getTabAt(position).select();
        return rows((RecyclerView) activity.findViewById(recycler), R.id.event_card_event_name, 1);
    }

    private static Toolbar toolbar(Activity main) {
        return (Toolbar) main.findViewById(R.id.user_profile_toolbar);
    }

    private static Activity menu(Activity main, int item) {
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
        return (TextView) ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.follow);
    }

    /** The button unfollows Bea, then follows her again. */
    private static void toggle(TextView button, int a) {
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
        assertEquals("2", text(main, R.id.user_profile_number_of_events));
        assertEquals("[Later today]", tab(main, 0, R.id.rvUserProfile));
        assertEquals("[Yesterday]", tab(main, 1, R.id.rvUserProfile));
    }

    @Test
    public void listButtonsUnfollowAndFollow() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
        follow(a, b);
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
        shows(user.findViewById(R.id.followers), R.id.followers_count, "1");
        toggle((TextView) user.findViewById(R.id.follow), a);
    }

    @Test
    public void arabicMenuShowsArabicLabelsAndEnglishBringsThemBack() throws Exception {
        Backend.signIn("Adam");
        Activity main = menu(profile(null), R.id.action_ar);
        assertTrue(main.isFinishing());
        Activity arabic = profile(shadowOf(main).getNextStartedActivity());
        assertEquals("حول التطبيق|الملف الشخصي", labels(arabic));
        assertEquals("About|Profile", labels(profile(shadowOf(menu(arabic, R.id.action_en)).getNextStartedActivity())));
    }

    @Test
    public void aboutOpens() throws Exception {
        Backend.signIn("Adam");
        Activity about = next(menu(profile(null), R.id.action_about), About.class);
        assertTrue(text(about, R.id.about_version).startsWith("Version "));
    }

    @Test
    public void sponsorsOpens() throws Exception {
        Backend.signIn("Adam");
        Activity sponsors = next(menu(profile(null), R.id.action_sponsors), Sponsors.class);
        shows(sponsors.findViewById(R.id.rv), R.id.name, "Sample Tech");
    }

    // ---------------------------------------------------------------- the rules these rest on

    @Test
    public void emptyListsAndNoEventsShowTheirEmptyViews() throws Exception {
        Backend.signIn("Adam");
        Activity main = profile(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_events).getVisibility());
        for (int count : new int[] {R.id.followers, R.id.following}) {
            main.findViewById(count).performClick();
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
        assertEquals("[Later today]", tab(user, 0, R.id.rv));
        assertEquals("[Yesterday]", tab(user, 1, R.id.rv));
    }

    @Test
    public void refusedUnfollowShowsAMessageAndKeepsTheButton() throws Exception {
        int b = Backend.signIn("Bea");
        int a = Backend.signIn("Adam");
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

    @Test
    public void firstLoadShowsTheUpcomingEventsOnly() throws Exception {
        int b = Backend.signIn("Bea");
        event(b, "Later today", 0);
        event(b, "Yesterday", -1);
        assertEquals("[Later today]", rows((RecyclerView) profile(null).findViewById(R.id.rvUserProfile), R.id.event_card_event_name, 1));
    }

    @Test
    public void tabChosenDuringTheLoadShowsItsEvents() throws Exception {
        event(Backend.signIn("Bea"), "Yesterday", -1);
        Activity main;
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
        String url = AppConfig.URL;
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/html/android/eventor/";
        }
        try {
            profile(null);
        } finally {
            AppConfig.URL = url;
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            profile(null);
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
        assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the add-event form, run against the stub server that Backend starts. Each
 * test signs in a fresh user and drives AddEvent through its views. It then checks either what the
 * server stored or that nothing reached it. The main test follows one event from the profile's
 * create button, through cover, images and tags, to the owner's profile, another user's home list,
 * the locations endpoint and the Gallery. Helpers fill text fields, serve pictures through the
 * shadow content resolver, answer gallery picks, and build conditions that Backend.waitFor polls
 * while it idles the main looper.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.priratix.eeventtii.ui.AddEvent;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.general.Gallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AddEventTest {

    /**
     * START and END are formatted as yyyy-MM-dd HH:mm:ss, two and three days (86400000 ms each)
     * after the class loads, so end always lies one day after start and both are in the future.
     */
    private static final String START = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .format(new Date(System.currentTimeMillis() + 2 * 86400000L));
    private static final String END = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .format(new Date(System.currentTimeMillis() + 3 * 86400000L));

    /**
     * Counter read only by picture(), so each call in a run gets its own Uri path number, starting
     * at 1.
     */
    private static int pictures;

    @Test
    public void addsAnEventFromTheProfileWithCoverImagesAndTags() throws Exception {
        // The owner name carries a newly issued phone number, so the by-line check on the reader's
        // home list can only match this run's owner.
        String owner = "Owner" + Backend.newPhone();
        Backend.signIn(owner);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // Opens the profile tab; for a brand-new user the empty-state view no_events has to become
        // visible before the create button is pressed.
        main.findViewById(R.id.navigation_notifications).performClick();
        assertTrue(Backend.waitFor(shown(main, R.id.no_events)));
        main.findViewById(R.id.btnCreate).performClick();
        // The create button must start AddEvent, and that same intent builds the form, so any
        // extras the profile passes reach it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEvent.class.getName(), open.getComponent().getClassName());

        final AddEvent add = Robolectric.buildActivity(AddEvent.class, open).setup().get();
        fill(add, "Jazz night", START, END);
        text(add, R.id.add_event_location_lat, "15.5007");
        text(add, R.id.add_event_location_long, "32.5599");
        // Each pick clicks its button, checks for ACTION_PICK and delivers the Uri; three colours
        // give three different PNG streams, one cover and two images.
        pick(add, R.id.add_event_cover_button, picture(add, Color.RED));
        pick(add, R.id.add_event_images_button, picture(add, Color.GREEN));
        pick(add, R.id.add_event_images_button, picture(add, Color.BLUE));
        RecyclerView tags = add.findViewById(R.id.add_event_tags_recycler);
        // Checks the first and third rows of the tag list; the server check below expects tags_ids
        // [1,3] for exactly these two clicks.
        tags.getChildAt(0).findViewById(R.id.list_item_checkbox).performClick();
        tags.getChildAt(2).findViewById(R.id.list_item_checkbox).performClick();
        // Drains queued main-thread work so the images recycler has laid out both picked images
        // before its child count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) add.findViewById(R.id.add_event_images_recycler)).getChildCount());
        // The form counts as saved once it finishes itself; waitFor polls that for at most 15 s
        // while idling the looper.
        add.findViewById(R.id.add_event_save_button).performClick();
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        }));

        // Pauses and resumes the MainActivity still alive from the start, then waits for the
        // profile's event counter to read exactly "1".
        controller.pause().resume();
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(((TextView) main.findViewById(R.id.user_profile_number_of_events)).getText().toString());
            }
        }));
        // Selects the second tab and then the first again before waiting for the card in
        // rvUserProfile; byId 0 makes card() compare only the event name.
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertTrue(Backend.waitFor(card(main, R.id.rvUserProfile, "Jazz night", 0, null)));

        // A second user reads the event back; serverEvent returns the last entry with that name in
        // the endpoint's array.
        int reader = Backend.signIn("Reader");
        JSONObject event = serverEvent("get_all_events.php", reader, "Jazz night");
        // tags_ids is compared as the server's literal text, so both order and the lack of spaces
        // matter; an image value other than the text "null" shows a cover was stored.
        assertEquals("[1,3]", event.getString("tags_ids"));
        assertNotEquals("null", event.getString("image"));
        // A new MainActivity for the reader must list the card with the owner's name in
        // event_card_by.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.waitFor(card(home, R.id.fragment_all_events_recycler, "Jazz night", R.id.event_card_by, owner)));

        JSONObject place = serverEvent("get_all_events_locations.php", reader, "Jazz night");
        assertEquals("15.5007", place.getString("location_lat"));
        assertEquals("32.5599", place.getString("location_long"));

        // Gallery gets the server's id as the string extra event_id; its list must hold the two
        // picked images, the cover not among them.
        Activity gallery = Robolectric.buildActivity(Gallery.class,
                new Intent().putExtra("event_id", event.getString("id"))).setup().get();
        assertEquals(2, ((RecyclerView) gallery.findViewById(R.id.rv_images)).getAdapter().getItemCount());
    }

    @Test
    public void aFormWithoutNameOrTimesIsMarkedAndNothingIsSent() throws Exception {
        // A form built without an intent and saved empty must mark name, start and end with
        // errors.
        int user = Backend.signIn("Blank");
        AddEvent empty = Robolectric.buildActivity(AddEvent.class).setup().get();
        empty.findViewById(R.id.add_event_save_button).performClick();
        assertNotNull(((EditText) empty.findViewById(R.id.add_event_name)).getError());
        assertNotNull(((EditText) empty.findViewById(R.id.add_event_start_time)).getError());
        assertNotNull(((EditText) empty.findViewById(R.id.add_event_end_time)).getError());

        // Only the end is left empty: just that field is marked, save stays enabled, and
        // assertNothingSent then covers both forms, since both belong to the same user.
        AddEvent noEnd = Robolectric.buildActivity(AddEvent.class).setup().get();
        fill(noEnd, "Open day", START, "");
        noEnd.findViewById(R.id.add_event_save_button).performClick();
        assertNull(((EditText) noEnd.findViewById(R.id.add_event_name)).getError());
        assertNotNull(((EditText) noEnd.findViewById(R.id.add_event_end_time)).getError());
        assertTrue(noEnd.findViewById(R.id.add_event_save_button).isEnabled());
        assertNothingSent(user);
    }

    @Test
    public void withoutNetworkTheDialogShowsAndNothingIsSent() throws Exception {
        int user = Backend.signIn("Offline");
        AddEvent add = Robolectric.buildActivity(AddEvent.class).setup().get();
        fill(add, "Book fair", START, END);
        // The network is removed after filling and before saving, so the connectivity check runs
        // with no active network.
        shadowOf((ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add.findViewById(R.id.add_event_save_button).performClick();
        // The latest dialog must be showing, with check_internet_connection as its message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(add.getString(R.string.check_internet_connection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNothingSent(user);
    }

    @Test
    public void aRefusedEventKeepsTheFormOpenAndTellsSo() throws Exception {
        Backend.signIn("Refused");
        final AddEvent add = Robolectric.buildActivity(AddEvent.class).setup().get();
        // The start time is free text rather than the date format; the test expects a
        // not_successfull toast, an enabled save button and a form that stays open.
        fill(add, "Chess match", "next Friday", END);
        add.findViewById(R.id.add_event_save_button).performClick();
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.getString(R.string.not_successfull).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertTrue(add.findViewById(R.id.add_event_save_button).isEnabled());
        assertFalse(add.isFinishing());
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * An empty string for any argument leaves that field blank, which the validation test uses for
     * the end time.
     */
    private static void fill(Activity activity, String name, String start, String end) {
        text(activity, R.id.add_event_name, name);
        text(activity, R.id.add_event_start_time, start);
        text(activity, R.id.add_event_end_time, end);
    }

    /** A content Uri whose stream is a small picture of one colour. */
    private static Uri picture(Activity activity, int color) {
        // A 60x40 bitmap filled with one colour, compressed to PNG, gives each colour its own byte
        // stream.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + (++pictures));
        // A Supplier rather than a single stream: each time the Uri is opened, it hands out a
        // fresh ByteArrayInputStream over the same bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(png.toByteArray());
            }
        });
        return uri;
    }

    /** Clicks the button, checks it asks the gallery for a pick, and answers with the Uri. */
    private static void pick(Activity activity, int button, Uri uri) {
        activity.findViewById(button).performClick();
        // The click must have started an activity for result; receiveResult passes RESULT_OK and
        // the Uri back with the original request intent.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Callable<Boolean> shown(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A missing view throws here, and waitFor treats any exception as "not yet".
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    /** True once the list shows a card with that event name (and, if byId is not 0, that text there). */
    private static Callable<Boolean> card(final Activity activity, final int list, final String name,
                                          final int byId, final String by) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only laid-out children are searched, so a card outside the visible area is not
                // found.
                RecyclerView recycler = activity.findViewById(list);
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    View card = recycler.getChildAt(i);
                    if (name.equals(((TextView) card.findViewById(R.id.event_card_event_name)).getText().toString())
                            && (byId == 0 || by.equals(((TextView) card.findViewById(byId)).getText().toString()))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * The endpoint receives the viewer's user_id and answers with an object holding an "event"
     * array.
     */
    private static JSONObject serverEvent(String endpoint, int viewer, String name) throws Exception {
        JSONArray events = new JSONObject(Backend.post(endpoint, new JSONObject().put("user_id", viewer).toString()))
                .getJSONArray("event");
        // Walks the array backwards, so the last entry with that name wins; no match fails the
        // test.
        for (int i = events.length() - 1; i >= 0; i--) {
            if (name.equals(events.getJSONObject(i).getString("name"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + endpoint);
    }

    private static void assertNothingSent(int user) throws Exception {
        // A success value of 0 from get_all_user_events is taken to mean the user has no events on
        // the server.
        assertEquals(0, new JSONObject(Backend.post("get_all_user_events.php",
                new JSONObject().put("user_id", user).toString())).getInt("success"));
    }

    @Test
    public void theFormOpensWithoutWaitingForTheTags() throws Exception {
        Backend.signIn("Slow");
        long start = System.currentTimeMillis();
        // The SERVER monitor is held while the form is built; setup must still return within 5000
        // ms, so it may not wait on anything that needs that monitor.
        synchronized (Backend.SERVER) {
            Robolectric.buildActivity(AddEvent.class).setup();
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}

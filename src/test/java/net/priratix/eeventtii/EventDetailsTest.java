/*
 * Robolectric tests that drive the event details, reply, gallery and image viewer screens against
 * the server reached through Backend, checking what each screen shows and which activity it
 * starts. Helpers create an event owned by a newly registered user and seed the "event" shared
 * preferences from the server's location list. Other helpers search a view tree for visible text
 * and read the next started activity. Tests chain screens by building each activity from the
 * intent the previous one started. Two tests change the shared AppConfig.URL or the active
 * network, and both are put back before the test ends.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.priratix.eeventtii.adapters.CustomAdapter;
import net.priratix.eeventtii.ui.EventDetailsActivity;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.ReplyActivity;
import net.priratix.eeventtii.ui.general.Gallery;
import net.priratix.eeventtii.ui.general.ImageViewer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    /** A fresh owner's event, with a website and an e-mail; returns its id. */
    private static String newEvent(String name) throws Exception {
        // A fresh phone makes each owner a new user, so the owner name the details screen shows is
        // exactly "Owner" plus the event name.
        JSONObject owner = Backend.register("Owner" + name, Backend.newPhone());
        // Concatenating with "" turns the integer event_id into the string form that intents and
        // preferences carry.
        return "" + new JSONObject(Backend.post("add_event.php", new JSONObject().put("user_id", owner.getInt("id"))
                .put("name", name).put("description", "About " + name).put("start_time", "2031-05-01 18:00:00")
                .put("end_time", "2031-05-01 22:00:00").put("website", "http://example.com/" + name)
                .put("contact_email", name + "@example.com").toString())).getInt("event_id");
    }

    /** Writes the "event" preferences as MapQ writes them for an event of get_all_events_locations. */
    private static void mapPrefs(String id, int viewer) throws Exception {
        // Only the entry whose id matches is written; if the server does not list the id, the
        // preferences are left as they were.
        JSONArray all = new JSONObject(Backend.post("get_all_events_locations.php", "{\"user_id\":" + viewer + "}"))
                .getJSONArray("event");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.getString("id").equals(id)) {
                // clear() drops keys from any earlier event first, and commit() writes
                // synchronously, so the activity built next reads exactly these keys. No website
                // or e-mail key is written, and comments is always "0".
                RuntimeEnvironment.getApplication().getSharedPreferences("event", 0).edit().clear()
                        .putString("id", id).putString("name", e.getString("name")).putString("by_id", e.getString("by_id"))
                        .putString("location_lat", e.getString("location_lat")).putString("location_long", e.getString("location_long"))
                        .putString("start_time", e.getString("start_time")).putString("end_time", e.getString("end_time"))
                        .putString("interested", e.getString("interested")).putString("comments", "0").commit();
            }
        }
    }

    /**
     * Depth-first search that returns the first visible TextView whose whole text equals the given
     * text, or null. EditText is skipped so text typed into the comment field never counts as a
     * shown comment. isShown() also requires every ancestor to be visible.
     */
    private static TextView shown(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the activity shows the text and returns its view. */
    private static TextView await(final Activity activity, final String text) {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity.getWindow().getDecorView(), text) != null;
            }
        });
        // The search runs again after waiting because waitFor's result is ignored here; the
        // assertion message names the text that never appeared.
        TextView view = shown(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Robolectric returns null when nothing was started, and the next line then fails with an
        // exception rather than an assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ActivityController<EventDetailsActivity> details(Intent intent) {
        // setup() takes the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(EventDetailsActivity.class, intent).setup();
    }

    /**
     * Both the details and reply layouts are expected to contain et_comment and comment_btn.
     */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_comment)).setText(text);
        activity.findViewById(R.id.comment_btn).performClick();
    }

    @Test
    public void homeListCardOpensTheEventAndACommentSentAppears() throws Exception {
        String id = newEvent("D7Concert");
        int viewer = Backend.signIn("Viewer");
        // a map click left another event in the prefs: the card's extras win
        mapPrefs(newEvent("D7Stale"), viewer);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.fragment_all_events_recycler);
        // The adapter is read below, so the test first waits until the list has one.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        int position = 0;
        // No bound is checked: the new event must be in the list.
        while (!((CustomAdapter) list.getAdapter()).getEvent(position).getId().equals(id)) {
            position++;
        }
        // The view holder exists only after the scroll is laid out, hence the wait that follows.
        list.scrollToPosition(position);
        final int card = position;
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(card) != null;
            }
        }));
        list.findViewHolderForAdapterPosition(card).itemView.performClick();

        Intent intent = next(main, EventDetailsActivity.class);
        assertEquals(id, intent.getStringExtra("id"));
        // no cover: the screen must cope with "null"
        assertEquals("null", intent.getStringExtra("image"));
        // Each line the screen shows is awaited separately, so a missing field is named in the
        // failure message.
        Activity screen = details(intent).get();
        await(screen, "D7Concert");
        await(screen, "OwnerD7Concert");
        await(screen, "About D7Concert");
        // Expected lines are built from the same string resources as the screen, so only the
        // inserted values are under test.
        await(screen, screen.getString(R.string.details_starts, "2031-05-01 18:00:00"));
        await(screen, screen.getString(R.string.details_ends, "2031-05-01 22:00:00"));
        await(screen, screen.getString(R.string.details_website, "http://example.com/D7Concert"));
        await(screen, screen.getString(R.string.details_email, "D7Concert@example.com"));
        // A new event has no interests yet, so the count is "0".
        await(screen, screen.getString(R.string.details_interests, "0"));

        send(screen, "See you there");
        await(screen, "See you there");
        // After a successful send the input field is emptied.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_comment)).getText().toString());
    }

    @Test
    public void mapPrefsPathShowsTheEvent() throws Exception {
        String id = newEvent("D7Fair");
        mapPrefs(id, Backend.signIn("MapViewer"));
        // The intent has no extras, so the screen can only take the event from the seeded
        // preferences.
        Activity screen = details(new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)).get();
        await(screen, "D7Fair");
        await(screen, "OwnerD7Fair");
        await(screen, screen.getString(R.string.details_starts, "2031-05-01 18:00:00"));
        // MapQ stores no website
        assertEquals(View.GONE, screen.findViewById(R.id.website).getVisibility());
    }

    @Test
    public void replySentInReplyActivityAppearsUnderItsCommentInBothScreens() throws Exception {
        String id = newEvent("D7Match");
        int viewer = Backend.signIn("Replier");
        // A top-level comment is posted straight to the server, with parent id "0" and all ids as
        // strings.
        Backend.post("add_comment_to_event.php", new JSONObject().put("user_id", "" + viewer).put("event_id", id)
                .put("parent_comment_id", "0").put("comment", "Who plays?").toString());
        mapPrefs(id, viewer);
        ActivityController<EventDetailsActivity> controller = details(
                new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class));
        Activity screen = controller.get();
        RecyclerView comments = screen.findViewById(R.id.rv_comments);
        // findContainingItemView climbs from the comment's text to its row, so the reply button
        // clicked belongs to that comment.
        comments.findContainingItemView(await(screen, "Who plays?")).findViewById(R.id.reply).performClick();

        // The details screen is paused while the reply screen works and resumed afterwards; the
        // reply must appear after that resume.
        controller.pause();
        Activity reply = Robolectric.buildActivity(ReplyActivity.class, next(screen, ReplyActivity.class)).setup().get();
        await(reply, "Who plays?");
        send(reply, "The home team");
        await(reply, "The home team");

        controller.resume();
        View row = comments.findContainingItemView(await(screen, "The home team"));
        // The reply's row also contains the parent comment's text, which shows the reply is nested
        // under it.
        assertNotNull(shown(row, "Who plays?"));
    }

    @Test
    public void galleryShowsTheUploadedImagesAndATapOpensTheViewer() throws Exception {
        String id = newEvent("D7Expo");
        // A blank 8×8 RGB picture is encoded as a JPEG and then as Base64 text for the upload
        // body.
        BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpeg", jpeg);
        String image = java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray());
        // Two uploads, so the gallery is expected to list exactly two images.
        for (int i = 0; i < 2; i++) {
            Backend.post("upload_event_images.php", new JSONObject().put("event_id", Integer.parseInt(id))
                    .put("image", image).toString());
        }
        mapPrefs(id, Backend.signIn("Visitor"));
        Activity screen = details(new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)).get();
        screen.findViewById(R.id.gallery_btn).performClick();

        final Activity gallery = Robolectric.buildActivity(Gallery.class, next(screen, Gallery.class)).setup().get();
        final RecyclerView images = gallery.findViewById(R.id.rv_images);
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return images.getChildCount() == 2;
            }
        }));
        assertEquals(2, images.getAdapter().getItemCount());
        images.getChildAt(1).performClick();

        Intent viewer = next(gallery, ImageViewer.class);
        // The second row (index 1) maps to the file suffix _2, under eventimages on the server.
        assertEquals(Backend.SERVER.url() + "eventimages/" + id + "_2.jpeg", viewer.getStringExtra("image_url"));
        final ImageView shown = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get().findViewById(R.id.image);
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check passes once the viewer's ImageView holds a drawable whose class is
                // named PicassoDrawable; the class is matched by its simple name.
                return shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
            }
        }));
    }

    @Test
    public void emptyCommentIsRefusedWithTheFieldsError() throws Exception {
        String id = newEvent("D7Talk");
        int viewer = Backend.signIn("Silent");
        mapPrefs(id, viewer);
        Activity screen = details(new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)).get();
        // Sending empty text must set an error on the field.
        send(screen, "");
        assertEquals(screen.getString(R.string.you_need_to_fillout_this_field),
                ((EditText) screen.findViewById(R.id.et_comment)).getError().toString());
        // The server is queried directly, and its success field must be 2 after the refused send.
        assertEquals(2, new JSONObject(Backend.post("get_comments_by_event.php",
                "{\"user_id\":" + viewer + ",\"event_id\":" + id + "}")).getInt("success"));
    }

    /** The comments' spinner is gone and the dialogs shown so far number n, none still open. */
    private static Callable<Boolean> settled(final Activity reply, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getShownDialogs counts every dialog shown so far in the test across all
                // activities, so n is cumulative.
                return reply.findViewById(R.id.progress_comments).getVisibility() == View.GONE
                        && ShadowDialog.getShownDialogs().size() == n && (n == 0 || !ShadowDialog.getLatestDialog().isShowing());
            }
        };
    }

    @Test
    public void replyScreenCopesWithNoNetworkAndAnUnreachableServer() throws Exception {
        Backend.signIn("Lost");
        // The extras describe a comment for the reply screen; the test never checks them against
        // server data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class).putExtra("id", "1")
                .putExtra("event_id", "1").putExtra("user_id", "1").putExtra("create_date", "2030-01-01 12:00:00");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline screen exists.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // This screen is created with no active network; the network is restored right after, so
        // later screens see one.
        Activity offline = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        shadowOf(manager).setActiveNetworkInfo(network);
        String url = AppConfig.URL;
        // Port 0 binds a free local port, and closing the socket leaves nothing listening there,
        // so requests to that URL are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/html/android/eventor/";
        }
        try {
            Activity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
            assertTrue(Backend.waitFor(settled(reply, 0)));
            send(reply, "Hello");
            // The first send to the unreachable server must end with one closed dialog and the
            // spinner gone.
            assertTrue(Backend.waitFor(settled(reply, 1)));
            send(offline, "Hello");
            // The total becomes 2 because the offline screen's dialog adds to the one the other
            // screen already showed.
            assertTrue(Backend.waitFor(settled(offline, 2)));
        } finally {
            // The URL is shared static state, so it is restored even when an assertion fails.
            AppConfig.URL = url;
        }
    }

    @Test
    public void galleryOpensWithoutWaitingForASlowServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class).putExtra("event_id", newEvent("D7Slow"));
        long start = System.currentTimeMillis();
        // Setup runs while this thread holds Backend.SERVER's monitor, and the wall-clock time
        // must stay under 5000 ms.
        synchronized (Backend.SERVER) {
            Robolectric.buildActivity(Gallery.class, intent).setup();
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}

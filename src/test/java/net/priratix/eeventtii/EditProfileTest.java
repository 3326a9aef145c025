/*
 * Tests of editing the profile and choosing tags, run with native graphics so bitmaps hold real
 * pixels. userWithTags sets the same tag ids on the server and in userCredentials. editFromProfile
 * and addTags go through menus and buttons as a user would, and wait until the tags that load in
 * the background appear. row and checked read only the rows the list has laid out. Results are
 * checked on the server (serverTags, the stored image URL) and in the preferences the app writes.
 * Tests that change AppConfig.URL aim it at a local port that either never replies or is already
 * closed, and restore it in finally.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import me.gujun.android.taggroup.TagGroup;

import net.priratix.eeventtii.ui.EditProfileActivity;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.SelectTags;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

    /**
     * The same preferences file that Backend.signIn writes, so tests can seed and read the app's
     * stored user.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

    /** A fresh signed-in user whose tags on the server and in the app are the given ids. */
    private int userWithTags(String name, int... ids) throws Exception {
        // Sets the tags on the server first, then in the preferences; JSONArray text has no
        // spaces, so three ids are stored as "[2,4,5]".
        int id = Backend.signIn(name);
        JSONArray tags = new JSONArray();
        for (int tag : ids) {
            tags.put(tag);
        }
        Backend.post("add_user_tags.php", new JSONObject().put("user_id", id).put("tags", tags).toString());
        prefs.edit().putString("tags", tags.toString()).commit();
        return id;
    }

    private static String serverTags(int id) throws Exception {
        // get_user_tags answers an array whose first element holds tag objects with an id;
        // List.toString adds spaces, giving "[2, 4, 5]" unlike the preferences text.
        JSONArray tags = new JSONArray(Backend.post("get_user_tags.php",
                new JSONObject().put("user_id", id).toString())).getJSONObject(0).getJSONArray("tags");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            ids.add(tags.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }

    private static void showProfile(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        // Idles so the profile fragment and its menu exist before a menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before building that activity from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens edit profile from the profile menu, as the app does, and waits for the user's tags. */
    private static EditProfileActivity editFromProfile(MainActivity main) {
        showProfile(main);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        final EditProfileActivity edit = open(EditProfileActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits until the TagGroup holds at least one tag, so a user without tags would time out
        // here; tests for such users build EditProfileActivity directly instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TagGroup) edit.findViewById(R.id.tags_group)).getTags().length > 0;
            }
        });
        return edit;
    }

    /**
     * Clicks the layout's "add tags" button (the view after the TagGroup), again until the user's
     * tags have arrived, and opens SelectTags.
     */
    private static SelectTags addTags(EditProfileActivity edit) {
        View group = edit.findViewById(R.id.tags_group);
        ViewGroup parent = (ViewGroup) group.getParent();
        // The button is found by position, as the sibling that comes right after the TagGroup.
        final View button = parent.getChildAt(parent.indexOfChild(group) + 1);
        // performClick returns true only once a click listener has run, so the wait repeats clicks
        // until the button reacts.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.performClick();
            }
        });
        final SelectTags select = open(SelectTags.class, shadowOf(edit).getNextStartedActivity());
        // Waits until the tag list has laid out at least one row before returning.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) select.findViewById(R.id.select_tags_recycler)).getChildCount() > 0;
            }
        });
        return select;
    }

    private static CheckBox row(SelectTags select, String name) {
        RecyclerView list = select.findViewById(R.id.select_tags_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the row text exactly; a row that is not laid out fails with an
            // AssertionError.
            if (((TextView) row.findViewById(R.id.list_item_text)).getText().toString().equals(name)) {
                return row.findViewById(R.id.list_item_checkbox);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Only laid-out rows are read, so checked tags in rows never shown are missing from the
     * result.
     */
    private static List<String> checked(SelectTags select) {
        RecyclerView list = select.findViewById(R.id.select_tags_recycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((CheckBox) row.findViewById(R.id.list_item_checkbox)).isChecked()) {
                names.add(((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Turns a timeout of Backend.waitFor into a failed assertion.
     */
    private static void waitFor(Callable<Boolean> condition) {
        assertTrue(Backend.waitFor(condition));
    }

    private static void waitFinished(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void noNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Picks a 300x200 picture through the gallery result, as the image button asks for it. */
    private static void pickImage(EditProfileActivity edit) throws Exception {
        // The storage permission is granted before the click, so the click has to lead to the
        // ACTION_PICK start checked next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.edit_user_profile_update_image_button).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 300x200 PNG; the photo test later expects the uploaded image to be 500 wide, so
        // the app must rescale what it uploads.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void editProfileShowsTheUsersTagNames() throws Exception {
        // Ids 2 and 4 must appear as "Sports" and "Art", in that order.
        userWithTags("Tagged", 2, 4);
        EditProfileActivity edit = editFromProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertArrayEquals(new String[]{"Sports", "Art"}, ((TagGroup) edit.findViewById(R.id.tags_group)).getTags());
    }

    @Test
    public void addTagsPreChecksTheUsersTagsAndSavesTheNewChoice() throws Exception {
        int id = userWithTags("Chooser", 2, 4);
        SelectTags select = addTags(editFromProfile(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The user's two tags start checked; clicking "Food" adds id 5, which the server reports
        // as [2, 4, 5] and the preferences as [2,4,5].
        assertEquals("[Sports, Art]", checked(select).toString());
        row(select, "Food").performClick();
        select.findViewById(R.id.select_tags_save_button).performClick();
        waitFinished(select);
        assertEquals("[2, 4, 5]", serverTags(id));
        assertEquals("[2,4,5]", prefs.getString("tags", null));
    }

    @Test
    public void aPickedImageAndSaveChangeTheProfileNameAndPhoto() throws Exception {
        int id = userWithTags("Before", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditProfileActivity edit = editFromProfile(main);
        pickImage(edit);
        ((EditText) edit.findViewById(R.id.edit_user_profile_username)).setText("After");
        edit.findViewById(R.id.edit_user_profile_save_button).performClick();
        waitFinished(edit);
        // The stored image URL is the server base, userimages/, the user id and .jpeg; fetching
        // and decoding it must give width 500.
        String url = Backend.SERVER.url() + "userimages/" + id + ".jpeg";
        assertEquals(url, prefs.getString("image", null));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(500, BitmapFactory.decodeStream(in).getWidth());
        }
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        showProfile(main);
        assertEquals("After", ((TextView) main.findViewById(R.id.user_profile_name)).getText().toString());
    }

    @Test
    public void savingProfileWithoutAPickedImageSaysSoAndSendsNothing() throws Exception {
        userWithTags("NoImage", 3);
        // Built directly, so no image is picked; saving must toast "Pick an image", keep the
        // screen open and leave the stored name as it was.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edit_user_profile_username)).setText("Changed");
        edit.findViewById(R.id.edit_user_profile_save_button).performClick();
        assertEquals("Pick an image", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("NoImage", prefs.getString("name", null));
    }

    @Test
    public void aUserWithoutTagsGetsNothingCheckedAndMustChooseOne() throws Exception {
        // No ids gives an empty array; addTags still works, since it waits for the button to
        // react, not for tags.
        int id = userWithTags("Untagged");
        SelectTags select = addTags(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        assertFalse(select.getIntent().getBooleanExtra("flag", true));
        // All six tag rows are expected to be laid out and unchecked, and saving with none checked
        // must toast choose_one_tag and send nothing.
        assertEquals(6, ((RecyclerView) select.findViewById(R.id.select_tags_recycler)).getChildCount());
        assertTrue(checked(select).isEmpty());
        select.findViewById(R.id.select_tags_save_button).performClick();
        assertEquals(select.getString(R.string.choose_one_tag), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        assertEquals("[]", serverTags(id));
    }

    @Test
    public void uncheckingEveryTagOrSavingWithoutNetworkKeepsTheServersTags() throws Exception {
        int id = userWithTags("Offline", 2);
        SelectTags select = addTags(editFromProfile(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // Unchecking the only tag gets the choose_one_tag toast; then "Tech" is checked and saved
        // offline, so the connection dialog appears and the server keeps [2].
        row(select, "Sports").performClick();
        select.findViewById(R.id.select_tags_save_button).performClick();
        assertEquals(select.getString(R.string.choose_one_tag), ShadowToast.getTextOfLatestToast());
        row(select, "Tech").performClick();
        noNetwork();
        select.findViewById(R.id.select_tags_save_button).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(select.getString(R.string.check_internet_connection), message.getText().toString());
        assertFalse(select.isFinishing());
        assertEquals("[2]", serverTags(id));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void savingKeepsThePreCheckedTagsWhoseRowsWereNeverShown() throws Exception {
        int id = userWithTags("Short", 1, 6);
        SelectTags select = addTags(editFromProfile(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals("[Music]", checked(select).toString());
        select.findViewById(R.id.select_tags_save_button).performClick();
        waitFinished(select);
        assertEquals("[1, 6]", serverTags(id));
    }

    @Test
    public void addTagsWithoutNetworkOpensTheTagList() throws Exception {
        userWithTags("Offline", 2);
        // Even with no network, the button must open SelectTags, with flag false in its intent.
        noNetwork();
        SelectTags select = addTags(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        assertFalse(select.getIntent().getBooleanExtra("flag", true));
    }

    @Test
    public void selectTagsOpensWhileTheServerIsSilent() throws Exception {
        String url = AppConfig.URL;
        // A bound ServerSocket that never accepts, so a request to it gets no reply; building
        // SelectTags must still take under 5000 ms.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppConfig.URL = "http://127.0.0.1:" + silent.getLocalPort() + "/html/android/eventor/";
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(SelectTags.class).setup();
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            AppConfig.URL = url;
        }
    }

    @Test
    public void aFailedSaveClosesItsDialogAndCanBeRetried() throws Exception {
        userWithTags("Retry", 1);
        EditProfileActivity edit = editFromProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        pickImage(edit);
        String url = AppConfig.URL;
        // The socket closes when this block ends, so the port in AppConfig.URL refuses connections
        // during the save.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/html/android/eventor/";
        }
        try {
            final View save = edit.findViewById(R.id.edit_user_profile_save_button);
            save.performClick();
            // Waits until save is enabled again and the latest dialog is a ProgressDialog that is
            // no longer showing.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return save.isEnabled() && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                            && !ShadowDialog.getLatestDialog().isShowing();
                }
            });
        } finally {
            // Restores the stub server's URL so later tests in the sandbox reach it.
            AppConfig.URL = url;
        }
        assertFalse(edit.isFinishing());
    }
}

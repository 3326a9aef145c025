/*
 * Tests of the QR attendance flow: a user's code shown by ViewBarcode, a scanned code read by
 * AttendEvent, and Attenders with its scanner, opened from event details. decode builds
 * ViewBarcode from an intent, takes the pixels of its ImageView bitmap and reads them with ZXing's
 * QRCodeReader. Tests therefore compare the text actually encoded, not the intent extras. The
 * first test decodes the intent the profile menu starts. The second builds its own intent and
 * feeds the decoded text back to the scanner as a Result.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.priratix.eeventtii.ui.AttendEvent;
import net.priratix.eeventtii.ui.Attenders;
import net.priratix.eeventtii.ui.EventDetailsActivity;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.grcode.ViewBarcode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendTest {

    /** The text of the QR image that a ViewBarcode started by the intent shows. */
    private static String decode(Intent intent) throws Exception {
        // The code is drawn during setup; the ImageView's drawable must be a BitmapDrawable or the
        // cast throws.
        ViewBarcode screen = Robolectric.buildActivity(ViewBarcode.class, intent).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row with a stride equal to the width;
        // RGBLuminanceSource converts them to luminance, HybridBinarizer to black and white, and
        // decode throws if no QR code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }


    @Test
    public void profileMenuShowsTheUsersQrCode() throws Exception {
        Backend.signIn("Hala");
        // The phone expected inside the code is the one Backend.signIn stored in userCredentials.
        String phone = RuntimeEnvironment.getApplication().getSharedPreferences("userCredentials", 0)
                .getString("phone", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        // Idles so the profile fragment's menu is in place before the QR menu item is clicked.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_qrcode));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewBarcode.class.getName(), next.getComponent().getClassName());
        // The encoded text is the phone, a newline, then the name.
        assertEquals(phone + "\nHala", decode(next));
        // A second ViewBarcode from the same intent checks the name label beside the code.
        Activity screen = Robolectric.buildActivity(ViewBarcode.class, next).setup().get();
        assertEquals("Hala", ((TextView) screen.findViewById(R.id.qr_name)).getText().toString());
    }

    @Test
    public void scannedCodeShowsTheAttendersNameAndPhone() throws Exception {
        // an Arabic name survives the code (UTF-8) and the split of phone and name
        String code = decode(new Intent(RuntimeEnvironment.getApplication(), ViewBarcode.class)
                .putExtra("phone", "249911122233").putExtra("name", "هالة أحمد"));
        AttendEvent scanner = Robolectric.buildActivity(AttendEvent.class).setup().get();
        // handleResult gets the decoded text directly, with no camera involved.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the name first and the phone second, the reverse of the code's order.
        assertEquals("هالة أحمد\n249911122233",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK closes it and the scanner takes the next code
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so the dismissal and what follows the OK click are processed before the
        // check.
        shadowOf(scanner.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void attendersOpensFromDetailsAndItsMenuOpensTheScanner() throws Exception {
        int owner = Backend.signIn("Omer");
        // The event is created directly through add_event.php, and the event_id from the answer
        // becomes the details intent's "id" extra.
        String id = new JSONObject(Backend.post("add_event.php", new JSONObject().put("user_id", owner)
                .put("name", "Gala").put("start_time", "2030-05-01 18:00:00")
                .put("end_time", "2030-05-01 21:00:00").toString())).getString("event_id");
        // by_id is array text holding the owner's numeric id and then the name.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
                .putExtra("id", id).putExtra("name", "Gala").putExtra("by_id", "[" + owner + ",\"Omer\"]");
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.attenders_btn).performClick();

        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(Attenders.class.getName(), next.getComponent().getClassName());
        Attenders attenders = Robolectric.buildActivity(Attenders.class, next).setup().get();
        assertEquals(View.VISIBLE, attenders.findViewById(R.id.rv).getVisibility());
        // Attenders must show its rv list, and its attend menu item must start AttendEvent with
        // flag true.
        assertTrue(shadowOf(attenders).clickMenuItem(R.id.action_attend));
        Intent scanner = shadowOf(attenders).getNextStartedActivity();
        assertEquals(AttendEvent.class.getName(), scanner.getComponent().getClassName());
        assertTrue(scanner.getBooleanExtra("flag", false));
    }
}

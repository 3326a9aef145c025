/*
 * Drives the sign-up, sign-in, SMS-verification and logout screens under Robolectric against the
 * Backend helper's server, and checks what each screen stores and opens. A test builds an
 * activity, fills its fields and clicks. next() then polls Backend.waitFor until the shadow
 * reports a started activity, and that intent is handed to the following screen. Verification
 * codes are read back with Backend.SERVER.lastCode. The "userCredentials" preferences are
 * pre-filled to put a screen in a given state and read afterwards to check the signed-in user.
 * theCodeArrivesBySms builds a raw SMS PDU with smsDeliverPdu and pack, then broadcasts it instead
 * of typing the code.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.TextView;

import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.general.AlredyRegistered;
import net.priratix.eeventtii.ui.general.Registration;
import net.priratix.eeventtii.ui.general.SmsVerfication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void grantSmsPermissions() {
        // Runs before every test, so any screen that checks for these three SMS permissions finds
        // them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS);
    }

    private static SharedPreferences credentials() {
        // The preference file the tests pre-fill and inspect; the name must match the one the app
        // writes, or every credential check reads an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userCredentials", Context.MODE_PRIVATE);
    }

    /** The intent of the next activity it starts, waited for; or null. */
    private static Intent next(final Activity activity) {
        // A one-element array lets the anonymous Callable hand its result back, since it can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is seen once and later polls move on to the next one.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // Still null if waitFor returned before any activity was started.
        return next[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares full class names; a null intent from next() fails here with a
        // NullPointerException.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static Registration fillRegistration(String name, String email, String phone) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        Registration form = Robolectric.buildActivity(Registration.class).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText(name);
        ((EditText) form.findViewById(R.id.email_address)).setText(email);
        ((EditText) form.findViewById(R.id.mobile_number)).setText(phone);
        // The click only triggers validation or a request; callers wait with next() or waitFor for
        // the result.
        form.findViewById(R.id.registration_button).performClick();
        return form;
    }

    private static SmsVerfication sendCode(Intent intent, String code) {
        // The intent from the previous screen is passed in, so this screen gets whatever extras
        // that screen attached.
        SmsVerfication screen = Robolectric.buildActivity(SmsVerfication.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.sms_verifcation_code_edit_text)).setText(code);
        screen.findViewById(R.id.sms_verifcation_send_button).performClick();
        return screen;
    }

    private static void assertSignedIn(String phone, String name, String email) {
        SharedPreferences user = credentials();
        // All three must hold at once: both flags set and a positive id stored.
        assertTrue(user.getBoolean("login", false) && user.getBoolean("flag", false) && user.getInt("id", 0) > 0);
        // Compares the four stored values in one string; the phone is expected without the "+"
        // typed into the form, and the tags as "[]".
        assertEquals(phone + " " + name + " " + email + " []", user.getString("phone", null) + " "
                + user.getString("name", null) + " " + user.getString("email", null) + " " + user.getString("tags", null));
        assertTrue(user.contains("image"));
    }

    @Test
    public void signsUpAndVerifiesTheCode() {
        String phone = Backend.newPhone();
        Intent verify = next(fillRegistration("Amna", "amna@example.com", "+" + phone));
        assertOpens(SmsVerfication.class, verify);

        // Types the code the server last issued for this phone, as a user would after reading the
        // SMS.
        SmsVerfication screen = sendCode(verify, Backend.SERVER.lastCode(phone));
        assertTrue(((TextView) screen.findViewById(R.id.phone_text)).getText().toString().endsWith("+" + phone));
        assertOpens(MainActivity.class, next(screen));
        assertSignedIn(phone, "Amna", "amna@example.com");
    }

    @Test
    public void signsInThroughAlreadyRegistered() throws Exception {
        String phone = Backend.newPhone();
        // The expected email at the end is the name plus "@example.com", the address this
        // registration is asserted to leave stored.
        Backend.register("Badr", phone);
        Activity form = Robolectric.buildActivity(AlredyRegistered.class).setup().get();
        ((EditText) form.findViewById(R.id.already_registed_mobile_number)).setText("+" + phone);
        form.findViewById(R.id.activity_alredy_registered_user_send).performClick();
        Intent verify = next(form);
        assertOpens(SmsVerfication.class, verify);

        Activity screen = sendCode(verify, Backend.SERVER.lastCode(phone));
        assertOpens(MainActivity.class, next(screen));
        assertSignedIn(phone, "Badr", "Badr@example.com");
    }

    @Test
    public void theCodeArrivesBySms() throws Exception {
        String phone = Backend.newPhone();
        Backend.register("Dalia", phone);
        // The login request makes the server issue a code for the phone before the screen opens.
        Backend.post("login.php", "{\"phone\":\"" + phone + "\"}");
        // Saving the phone with sms=true is what lets SmsVerfication work without an intent at the
        // next line.
        credentials().edit().putString("phone", phone).putBoolean("sms", true).commit();
        SmsVerfication screen = Robolectric.buildActivity(SmsVerfication.class).setup().get();

        String code = Backend.SERVER.lastCode(phone);
        // The broadcast action and the "pdus" extra follow the platform's SMS_RECEIVED format,
        // which the app's receiver reads.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {smsDeliverPdu("ExampleSender", code)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        // The broadcast alone must fill the code field and finish verification; nothing is typed
        // or clicked.
        assertOpens(MainActivity.class, next(screen));
        assertEquals(code, ((EditText) screen.findViewById(R.id.sms_verifcation_code_edit_text)).getText().toString());
        assertSignedIn(phone, "Dalia", "Dalia@example.com");
    }

    @Test
    public void logoutClearsTheUserAndShowsRegistration() throws Exception {
        Backend.signIn("Eman");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        // Waits until the profile view exists, so the menu click below acts on a loaded
        // notifications tab.
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.user_profile_name) != null;
            }
        }));
        // In this app the action_settings item logs out: the preferences are emptied and
        // Registration is started.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        assertTrue(credentials().getAll().isEmpty());
        assertOpens(Registration.class, next(main));
    }

    @Test
    public void invalidFieldsOrNoNetworkSendNothing() {
        // "+2491" draws the same fill-out error as the empty name and email, so a phone this short
        // counts as unfilled.
        Registration form = fillRegistration("", "", "+2491");
        for (int field : new int[] {R.id.username, R.id.email_address, R.id.mobile_number}) {
            assertEquals(form.getString(R.string.you_need_to_fillout_this_field),
                    ((EditText) form.findViewById(field)).getError());
        }
        assertTrue(form.findViewById(R.id.registration_button).isEnabled());
        // Checked at once without waiting, because refused input starts nothing.
        assertNull(shadowOf(form).getNextStartedActivity());

        String phone = Backend.newPhone();
        // The email lacks "@", so only the email field gets an error while the phone passes.
        form = fillRegistration("Farah", "farah.example.com", "+" + phone);
        assertEquals(form.getString(R.string.email_must_containt_hat),
                ((EditText) form.findViewById(R.id.email_address)).getError());
        assertNull(((EditText) form.findViewById(R.id.mobile_number)).getError());
        // No code was issued for this phone, so no registration reached the server.
        assertNull(Backend.SERVER.lastCode(phone));

        EditText phoneET = form.findViewById(R.id.mobile_number);
        phoneET.setText("0912345678");
        // A number typed in local form is not accepted; the field is left holding only the "+249"
        // prefix.
        assertEquals("+249", phoneET.getText().toString());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the form show the no-connection dialog instead of sending.
        shadowOf(network).setActiveNetworkInfo(null);
        form = fillRegistration("Farah", "farah@example.com", "+" + phone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.check_internet_connection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(form.findViewById(R.id.registration_button).isEnabled());
        assertNull(Backend.SERVER.lastCode(phone));
    }

    @Test
    public void wrongOrShortCodeIsRefused() throws Exception {
        String phone = Backend.newPhone();
        // Registers straight through the server, skipping the form; the sms flag then sends
        // SmsVerfication to verification for this phone.
        Backend.post("register.php", "{\"name\":\"Ghada\",\"email\":\"g@example.com\",\"phone\":\"" + phone + "\"}");
        credentials().edit().putString("phone", phone).putBoolean("sms", true).commit();
        String code = Backend.SERVER.lastCode(phone);
        // Builds a different five-digit code: 12345 gives (2346 % 90000) + 10000 = 12346, and
        // 99999 wraps to 10000, so a code from 10000 to 99999 is never matched.
        String wrong = String.valueOf(10000 + (Integer.parseInt(code) - 9999) % 90000);

        // An empty intent, so the screen takes the phone from the saved preferences.
        final SmsVerfication screen = sendCode(new Intent(), wrong);
        final EditText smsET = screen.findViewById(R.id.sms_verifcation_code_edit_text);
        // The server's refusal arrives asynchronously, so this polls until the field shows an
        // error.
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return smsET.getError() != null;
            }
        }));
        assertEquals("Wrong code", smsET.getError().toString());
        assertTrue(screen.findViewById(R.id.sms_verifcation_send_button).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(credentials().getBoolean("login", false));

        // Clearing the error first proves that the error checked below comes from the short code,
        // not the earlier refusal.
        smsET.setError(null);
        smsET.setText("123");
        screen.findViewById(R.id.sms_verifcation_send_button).performClick();
        // A three-digit code is refused at once, and the server's code afterwards is still the one
        // it first issued.
        assertEquals("Please check your code and try again!", smsET.getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(code, Backend.SERVER.lastCode(phone));
    }

    @Test
    public void knownPhoneIsRefusedOnRegistrationAndUnknownOnSignIn() throws Exception {
        String phone = Backend.newPhone();
        Backend.register("Hiba", phone);
        final Registration form = fillRegistration("Hiba", "hiba@example.com", "+" + phone);
        // The button is enabled again once the server's reply has been handled, so the toast below
        // is already shown.
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.registration_button).isEnabled();
            }
        }));
        assertEquals("This phone is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        Activity signIn = Robolectric.buildActivity(AlredyRegistered.class).setup().get();
        ((EditText) signIn.findViewById(R.id.already_registed_mobile_number)).setText("+" + Backend.newPhone());
        signIn.findViewById(R.id.activity_alredy_registered_user_send).performClick();
        assertTrue(Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "This phone is not registered".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    /**
     * A GSM SMS-DELIVER PDU: no SMSC; first octet 04; alphanumeric sender (length in semi-octets,
     * type D0, packed); PID 0; DCS 0 (7-bit); timestamp 24-01-01 12:34:00; septet count; packed body.
     */
    private static byte[] smsDeliverPdu(String sender, String body) {
        byte[] address = pack(sender);
        byte[] text = pack(body);
        // Address length in semi-octets, rounded up: "ExampleSender" has 13 characters, 91 bits,
        // and (91 + 3) / 4 = 23.
        byte[] head = {0x00, 0x04, (byte) ((sender.length() * 7 + 3) / 4), (byte) 0xD0};
        // The last byte is the body length in septets, one per character, matching what pack
        // stores.
        byte[] middle = {0x00, 0x00, 0x42, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00, (byte) body.length()};
        return ByteBuffer.allocate(head.length + address.length + middle.length + text.length)
                .put(head).put(address).put(middle).put(text).array();
    }

    /** Packs letters and digits (ASCII = GSM default alphabet) as 7-bit septets. */
    private static byte[] pack(String s) {
        // Bytes needed for 7 bits per character, rounded up: 5 characters take 35 bits, and (35 +
        // 7) / 8 = 5 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            // Septet i starts at bit 7 * i of the output, counted from the least significant bit
            // of byte 0.
            int bit = i * 7;
            int septet = s.charAt(i) & 0x7f;
            // Puts the septet's low bits at its bit offset; the byte cast drops bits shifted past
            // bit 7, which the next step writes.
            out[bit / 8] |= (byte) (septet << (bit % 8));
            // At offset 0 or 1 all 7 bits fit in one byte; from offset 2 up they spill over. For i
            // = 1, at offset 7, byte 0 takes one bit and byte 1 takes septet >> 1.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return out;
    }
}

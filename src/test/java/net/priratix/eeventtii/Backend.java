package net.priratix.eeventtii;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import eventor.stub.EventorServer;

/**
 * The stub server for one Robolectric sandbox, started on loopback before AppConfig reads
 * eventor.url, and the waits and calls that the tests and the start share.
 */
public final class Backend {

    public static final EventorServer SERVER = start();

    private static EventorServer start() {
        EventorServer server = new EventorServer(0);
        server.start();
        System.setProperty("eventor.url", server.url());
        return server;
    }

    private static int phones = 249900000;

    private Backend() {
    }

    /** A phone number (digits, no '+') that no test has used yet. */
    public static String newPhone() {
        return String.valueOf(++phones) + "000";
    }

    /** Registers a user on the server and verifies its code; returns the user's JSON. */
    public static JSONObject register(String name, String phone) throws Exception {
        post("register.php", new JSONObject().put("name", name).put("phone", phone)
                .put("email", name + "@example.com").toString());
        JSONObject answer = new JSONObject(post("verify_sms.php", new JSONObject().put("phone", phone)
                .put("code", Integer.parseInt(SERVER.lastCode(phone))).toString()));
        return answer.getJSONObject("user");
    }

    /** Registers a user and stores it in "userCredentials" as a sign-in does; returns its id. */
    public static int signIn(String name) throws Exception {
        JSONObject user = register(name, newPhone());
        RuntimeEnvironment.getApplication().getSharedPreferences("userCredentials", Context.MODE_PRIVATE).edit()
                .putInt("id", user.getInt("id")).putString("name", name).putString("email", user.getString("email"))
                .putString("phone", user.getString("phone")).putString("image", user.getString("image"))
                .putString("tags", user.getJSONArray("tags").toString())
                .putBoolean("login", true).putBoolean("flag", true).commit();
        return user.getInt("id");
    }

    /** Idles the main looper (and lets worker threads run) until the condition holds, at most 15 s. */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Posts a JSON body to an endpoint of the stub server and returns its answer. */
    public static String post(String endpoint, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.url() + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}

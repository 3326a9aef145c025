/*
 * Sends one JSON POST per instance, picking the address and the body from the operation code, and
 * keeps that code and its payload in fields so onPostExecute can act on them. On success for codes
 * 1, 14, 2 and 11 it writes the "userCredentials" preferences and opens or closes screens.
 * Failures re-enable the control that started the call. The activity is held from construction, so
 * the task must be created by the screen whose views failed() looks up.
 */
package net.priratix.eeventtii.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.AppConfig;
import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.User;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.general.SmsVerfication;

import org.json.JSONObject;

/**
 * Runs one server call for the activity that created it. execute(operation, payload):
 * 1 register a User, 14 ask a code for a registered phone (String), 2 check an SMS code,
 * 5 the tag list (no payload), 11 save the user's tags (Map with user_id and tags),
 * 13 an event's gallery (a JSON String). The result is the server's answer (null when the request
 * fails); callers of 5 and 13 read it in their own onPostExecute. For 1, 14, 2 and 11
 * onPostExecute moves on to the next screen, or tells the reason and makes the calling screen
 * usable again.
 */
public class BackGroundProccessing extends AsyncTask<Object, Void, String> {

    public final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Each task has its own client, so nothing is shared between calls.
     */
    OkHttpClient client = new OkHttpClient();
    Activity activity;
    Utility utility;
    Gson gson;
    int operation;
    Object data;

    public BackGroundProccessing(Activity activity) {
        this.activity = activity;
        utility = new Utility(activity);
        gson = new Gson();
    }

    @Override
    protected String doInBackground(Object... params) {
        // The first parameter must be an Integer, since it is cast without a check.
        operation = (Integer) params[0];
        // Operation 5 is executed with no payload, so data is null then.
        data = params.length > 1 ? params[1] : null;

        String url;
        String json;
        // An unknown code returns null before any request is sent.
        switch (operation) {
            case 1:
                url = AppConfig.URL_REGISTER;
                json = gson.toJson(data);
                break;
            case 14:
                Map<String, String> phone = new HashMap<>();
                phone.put("phone", (String) data);
                url = AppConfig.URL_LOGIN;
                json = gson.toJson(phone);
                break;
            case 2:
                url = "http://" + utility.getSERVER_IP() + "/eventor/verify_sms.php";
                json = gson.toJson(data);
                break;
            case 5:
                url = "http://" + utility.getSERVER_IP() + "/eventor/get_all_tags.php";
                // The tag list needs no input, so an empty JSON object is sent.
                json = "{}";
                break;
            case 11:
                url = "http://" + utility.getSERVER_IP() + "/eventor/add_user_tags.php";
                json = gson.toJson(data);
                break;
            case 13:
                url = "http://" + utility.getSERVER_IP() + "/eventor/get_event_images.php";
                // Callers of 13 pass ready-made JSON text, which is sent as it is rather than run
                // through Gson.
                json = (String) data;
                break;
            default:
                return null;
        }

        try {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder().url(url).post(body).build();
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            Log.d("operation " + operation, content);
            return content;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Callers of 5 and 13 override this method; if they still reach this version, it does
        // nothing, because those answers have no screen change to trigger.
        if (operation == 5 || operation == 13) {
            return;
        }
        try {
            JSONObject object = new JSONObject(result);
            // Only success 1 counts as done; 0 or any other value is treated as a failure.
            switch (object.getInt("success")) {
                case 1:
                    succeeded(object);
                    break;
                default:
                    // The server's own message is shown when present, otherwise a generic one.
                    failed(object.has("message") ? object.getString("message")
                            : activity.getString(R.string.something_went_wrong));
                    break;
            }
        } catch (Exception e) {
            // A null result or an answer that is not JSON ends up here.
            e.printStackTrace();
            failed(activity.getString(R.string.check_internet_connection));
        }
    }

    private void succeeded(JSONObject object) throws Exception {
        // Each case that writes values calls apply() itself; case 11 writes nothing, so the editor
        // goes unused there.
        SharedPreferences.Editor editor = activity.getSharedPreferences("userCredentials",
                Context.MODE_PRIVATE).edit();
        switch (operation) {
            case 1:
            case 14:
                // the phone is kept as digits, without the '+'
                editor.putString("phone", operation == 1 ? ((User) data).getPhone() : (String) data);
                // "sms" stays true from here until verification succeeds, when case 2 sets it back
                // to false.
                editor.putBoolean("sms", true);
                editor.apply();
                activity.startActivity(new Intent(activity, SmsVerfication.class));
                activity.finish();
                break;
            case 2:
                // Every field below must be in the "user" object, or the JSON exception ends in
                // the catch of onPostExecute and the connection message.
                JSONObject user = object.getJSONObject("user");
                editor.putInt("id", user.getInt("id"));
                editor.putString("name", user.getString("name"));
                editor.putString("email", user.getString("email"));
                editor.putString("phone", user.getString("phone"));
                editor.putString("image", user.getString("image"));
                editor.putString("tags", user.getJSONArray("tags").toString());
                editor.putBoolean("login", true);
                editor.putBoolean("sms", false);
                editor.putBoolean("flag", true);
                editor.apply();
                Intent main = new Intent(activity, MainActivity.class);
                // Clearing the task removes the registration and SMS screens, so Back cannot
                // return to them after login.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(main);
                activity.finish();
                break;
            case 11:
                activity.finish();
                break;
        }
    }

    private void failed(String message) {
        // Case 1 re-enables the registration button and case 2 restores the SMS send button; 14
        // and 11 only get a toast, with no control re-enabled.
        switch (operation) {
            case 1:
                activity.findViewById(R.id.registration_button).setEnabled(true);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Button send = activity.findViewById(R.id.sms_verifcation_send_button);
                send.setBackground(activity.getResources().getDrawable(R.drawable.send_button_bg));
                send.setEnabled(true);
                EditText smsET = activity.findViewById(R.id.sms_verifcation_code_edit_text);
                smsET.setError(message);
                break;
            default:
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}

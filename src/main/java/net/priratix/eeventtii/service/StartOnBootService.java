/*
 * While the stored "flag" preference stays true, polls a server every ten seconds for events
 * matching the user's interests and notifies about those starting today. onStartCommand starts a
 * single poller thread, and each cycle launches an AllEventsInter task. That task posts the stored
 * user id, builds Event objects from the reply and hands today's events to notifyEvent. The
 * notified set lives across cycles, so an event id triggers at most one notification per service
 * instance. The loop ends, and the service stops itself, once the flag turns false or onDestroy
 * clears isRunning.
 */
package net.priratix.eeventtii.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.general.Splash;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartOnBootService extends Service {


    SharedPreferences userCredentials;
    ArrayList<Event> Events;
    boolean flag;
    Utility utility;
    private static final String TAG = StartOnBootService.class.getName();
    /**
     * Set in onCreate and cleared in onDestroy; the poller checks it after each sleep and in its
     * loop condition, so it exits within one ten-second cycle of destruction.
     */
    private boolean isRunning = false;
    /**
     * Event ids already notified; add returns false for a repeat, which keeps the same event from
     * notifying again on later cycles.
     */
    private final Set<String> notified = new HashSet<>();
    private Thread poller;


    @Override
    public void onCreate() {


        Log.i(TAG, "StartOnBootService onCreate");
        utility = new Utility(this);
        this.isRunning = true;

        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

    }// OnCreate


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i(TAG, "StartOnBootService onStartCommand");

        // A repeated start command returns here instead of spawning a second loop that would poll
        // and notify in parallel.
        if (poller != null && poller.isAlive()) {
            return START_STICKY;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {


                // Read once before looping; if the preference is false or missing, the service
                // stops at once without sending any request.
                flag = userCredentials.getBoolean("flag", false);

                if (flag) {

                    while (flag && isRunning) {

                        flag = userCredentials.getBoolean("flag", false);


                        try {
                            // The sleep comes before the request, so the first fetch happens ten
                            // seconds after the start.
                            Thread.sleep(10000);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }// try Catch ...

                        // Rechecked after sleeping because onDestroy may have run meanwhile;
                        // without it, one more request would go out after destruction.
                        if (isRunning) {
                            Log.i(TAG, "StartOnBootService running");


                            // get interests
                            Events = new ArrayList<>();
                            new AllEventsInter().execute();

                        }// if( isRunning)
                        // This fresh read is what the while condition uses, so turning the
                        // preference off stops polling after the current cycle.
                        flag = userCredentials.getBoolean("flag", false);

                    } // while


                    stopSelf();

                } else {
                    stopSelf();
                }// if else
            }
        });
        poller.start();


        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onStartCommand and starts a new poller.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "StartOnBootService onBind");

        return null;
    }

    @Override
    public void onDestroy() {
        this.isRunning = false;
        Log.i(TAG, "StartOnBootService onDestroy");
    }


    /**
     * One task is created per cycle; all work, notifications included, happens in doInBackground,
     * and the result is always null.
     */
    public class AllEventsInter extends AsyncTask<Object, Void, String> {

        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String content = null;

        URL url;
        RequestBody body;
        Request request;
        Response response;
        Gson gson = new Gson();
        int success;
        ArrayList<Event> Events = new ArrayList<>();

        @Override
        protected String doInBackground(Object... voids) {

            try {

                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_interest.php");
                Map<String, Object> data = new HashMap<>();
                // The request body is {"user_id": n}, with n defaulting to 0 when no id is stored.
                data.put("user_id", userCredentials.getInt("id", 0));

                // convert map to JSON
                body = RequestBody.create(JSON, gson.toJson(data));


                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();


                response = client.newCall(request).execute();

                // Reads the whole response text; a network or JSON failure anywhere below jumps to
                // the catch and ends this cycle.
                content = response.body().string();


                JSONObject obj = new JSONObject(content);
                success = obj.getInt("success");


                // A success value other than 0 or 1 matches no case, and the task ends without
                // notifying.
                switch (success) {

                    case 0:
                        Log.e(TAG, "doInBackground: unsuccessful");
                        break;

                    case 1:
                        // successful

                        JSONArray ary = obj.getJSONArray("events");

                        for (int i = 0; i < ary.length(); i++) {
                            JSONObject j_object = ary.getJSONObject(i);


                            // Every listed key must be present or getString throws, abandoning the
                            // whole response; the last seven arguments are fixed as two "0" then
                            // five "false".
                            Event event = new Event(
                                    j_object.getString("id"),
                                    j_object.getString("website"),
                                    j_object.getString("by_id"),
                                    j_object.getString("contact_email"),
                                    j_object.getString("contact_facebook"),
                                    j_object.getString("contact_phone"),
                                    j_object.getString("location_lat"),
                                    j_object.getString("location_long"),
                                    j_object.getString("start_time"),
                                    j_object.getString("end_time"),
                                    j_object.getString("image"),
                                    j_object.getString("tags_ids"),
                                    j_object.getString("name"),
                                    j_object.getString("description"),
                                    j_object.getString("link"),
                                    j_object.getString("interests"),
                                    j_object.getString("interested"),
                                    "0",
                                    "0",
                                    "false",
                                    "false",
                                    "false",
                                    "false",
                                    "false"


                            );


                            Events.add(event);

                        }


                        //get today date only
                        Date todayOb = Calendar.getInstance().getTime();
                        // Formatted in the device's default time zone; an event matches only if
                        // its start_time text before the first space equals this string.
                        String today = new SimpleDateFormat("yyyy-MM-dd")
                                .format(todayOb);


                        // notify about events starting today
                        for (int i = 0; i < Events.size(); i++) {

                            Log.e(TAG, " doInBackground: " + Events.get(i).getStart_time().split(" ")+" | "+Events.get(i).getStart_time().split(" ")[0]+" | "+today);

                            // notify once per event
                            if (Events.get(i).getStart_time().split(" ")[0].equalsIgnoreCase(today)
                                    && notified.add(Events.get(i).getId())) {
                                Log.e(TAG, " doInBackground: " + "true");

                                // The event id doubles as the notification id and must parse as an
                                // int; otherwise the exception ends the loop, and because the id
                                // is already in notified, that event is not retried.
                                notifyEvent(Integer.parseInt(Events.get(i).getId()), Events.get(i).getName(),
                                        "Start Time " + Events.get(i).getStart_time() + " End At "
                                                + Events.get(i).getEnd_time());

                            }// if


                        }// for


                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Tapping the notification opens Splash; request code 0 with FLAG_UPDATE_CURRENT makes every
     * notification share one PendingIntent, refreshed on each call.
     */
    private void notifyEvent(int id, String title, String message) {


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, Splash.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Will display the notification in the notification bar
        notificationManager.notify(id, builder.build());

    }


}// StartOnBoot Service

/*
 * Shows another user's profile: the name and avatar passed in the intent, a follow button, a
 * blurred cover, a count of followers and a list of that user's events. onCreate wires the views
 * and, when the network is up, starts AllEventsProfile. That task posts the user id to two server
 * scripts off the UI thread, then hands events and followers to the UI through runOnUiThread. The
 * button runs Follow or Unfollow depending on the shared flag field. Each of those tasks flips
 * flag, relabels the button and stores a "user"+id boolean in the default shared preferences.
 */
package net.priratix.eeventtii.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.CustomAdapter;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.ImageHelper;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile extends AppCompatActivity {
    TextView nameTV, followersTV, eventsTV;
    ProgressBar progressBar;
    SharedPreferences userCredentials;
    /**
     * Store link sent by the share menu action; the shown code never reassigns it.
     */
    String id, name, image, eventor_url = "https://play.google.com/store/apps/details?id=net.priratix.eeventtii";

    /**
     * Shared by Follow and Unfollow: each shows it at the start of a request and dismisses it when
     * the request ends.
     */
    ProgressDialog mDialog;
    SharedPreferences sharedPreferences;

    /**
     * Editor for the default preferences, where the follow tasks write one boolean per profile
     * under the key "user" followed by the profile id.
     */
    SharedPreferences.Editor editor;

    Utility utility;
    RecyclerView userEventsRecycler;
    CustomAdapter userEventsAdapter;

    ArrayList<HashMap<String, String>> followersList;
    /**
     * comingEvents and pastEvents start empty so a tab picked before loading ends shows the
     * no-events text; Events stays null until AllEventsProfile runs, and that task replaces all
     * three lists.
     */
    ArrayList<Event> comingEvents = new ArrayList<>(), Events, pastEvents = new ArrayList<>();
    ImageView cover, img;
    LinearLayout followers, events;

    Button follow;
    /**
     * Decides which task a button click starts: true runs Follow, false runs Unfollow, and each
     * task rewrites it after a successful response.
     */
    boolean flag = false;
    TabLayout tabs;
    TextView no_events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        utility = new Utility(this);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.loading));


        progressBar = findViewById(R.id.progress);
        no_events = findViewById(R.id.no_events);

        userEventsRecycler = findViewById(R.id.rv);
        progressBar.setVisibility(View.VISIBLE);
        userEventsRecycler.setVisibility(View.GONE);
        no_events.setVisibility(View.GONE);
        tabs = findViewById(R.id.tabs);

        followers = findViewById(R.id.followers);
        events = findViewById(R.id.events);
        cover = findViewById(R.id.cover);
        nameTV = findViewById(R.id.name);
        followersTV = findViewById(R.id.followers_count);
        eventsTV = findViewById(R.id.events_count);
        img = findViewById(R.id.img);
        follow = findViewById(R.id.follow);
        // Profile id as a string; AllEventsProfile passes it through Integer.parseInt, so a
        // missing or non-numeric extra throws there and ends in that task's catch block.
        id = getIntent().getStringExtra("id");

        name = getIntent().getStringExtra("name");
        image = getIntent().getStringExtra("image");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // "followed" extra leaves flag false.
        flag = Boolean.parseBoolean(getIntent().getStringExtra("followed"));

        nameTV.setText(name);
        // Any exception thrown while starting the avatar load is printed, and the view keeps what
        // the layout gave it; the user drawable is shown while the image loads.
        try {
            Picasso.with(UserProfile.this).load(image).transform(new CircleTransformation()).placeholder(R.drawable.user).into(img);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches set the same background and text color; only the label differs, with the
        // follow string shown while flag is true.
        if (flag) {
            follow.setText(getResources().getString(R.string.follow));
            follow.setBackgroundResource(R.drawable.edit_text_white);
            follow.setTextColor(Color.WHITE);
        } else {
            follow.setText(getResources().getString(R.string.un_follow));
            follow.setBackgroundResource(R.drawable.edit_text_white);
            follow.setTextColor(Color.WHITE);
        }


        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline clicks do nothing and show no message; the inner checks repeat the outer
                // one.
                if (utility.isNetworkAvailable()) {
                    if (flag) {
                        if (utility.isNetworkAvailable())
                            new Follow().execute();
                    } else {
                        if (utility.isNetworkAvailable())
                            new Unfollow().execute();
                    }
                }
            }
        });


        // The cover never uses the intent extras: it shows the bitmap ImageHelper.blurRenderScript
        // returns for the bundled event_dis drawable and the value 25.
        Bitmap b = ImageHelper.blurRenderScript(this, BitmapFactory.decodeResource(getResources(), R.drawable.event_dis), 25);

        cover.setImageBitmap(b);

        // Each tab selection builds a fresh adapter over the current field, so it picks up the
        // lists AllEventsProfile assigned. Position 0 shows comingEvents and position 1 shows
        // pastEvents; any other position is ignored. Until a tab is selected, the recycler keeps
        // the full Events list set by the loading task.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:

                        userEventsAdapter = new CustomAdapter(userEventsRecycler, comingEvents, UserProfile.this);
                        userEventsRecycler.setLayoutManager(new LinearLayoutManager(UserProfile.this));
                        userEventsRecycler.setAdapter(userEventsAdapter);

                        // An empty list swaps the recycler for the no-events text so the screen is
                        // never blank.
                        if (comingEvents.size() == 0) {
                            no_events.setVisibility(View.VISIBLE);
                            userEventsRecycler.setVisibility(View.GONE);
                        } else {
                            userEventsRecycler.setVisibility(View.VISIBLE);
                            no_events.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        userEventsAdapter = new CustomAdapter(userEventsRecycler, pastEvents, UserProfile.this);
                        userEventsRecycler.setLayoutManager(new LinearLayoutManager(UserProfile.this));
                        userEventsRecycler.setAdapter(userEventsAdapter);

                        if (pastEvents.size() == 0) {
                            no_events.setVisibility(View.VISIBLE);
                            userEventsRecycler.setVisibility(View.GONE);
                        } else {
                            userEventsRecycler.setVisibility(View.VISIBLE);
                            no_events.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // When offline, no request starts, so the progress bar stays visible and the recycler
        // stays hidden.
        if (utility.isNetworkAvailable())
            new AllEventsProfile().execute();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_eventor, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the profile id field inside this method.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {

            // Holds the share action back when the link is empty; as the field is initialised and
            // never reassigned, the check passes.
            if (!eventor_url.isEmpty()) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, eventor_url);
                startActivity(Intent.createChooser(sharingIntent, "Share with"));
            }


            // Returning true marks the share item handled; the home item finishes the activity and
            // still falls through to the superclass call.
            return true;
        } else if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a follow request for the shown profile. A new instance is created for each click,
     * since an AsyncTask runs only once. Its request fields live on the instance and are filled
     * during doInBackground.
     */
    public class Follow extends AsyncTask<Object, Void, String> {

        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        String content = null;
        Request request;
        Response response;
        URL url;
        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... params) {
            // doInBackground runs off the UI thread, so showing the dialog has to be posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });

            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/add_following.php");
                Map<String, String> jsonValues = new HashMap<String, String>();
                // The viewer id comes from userCredentials, defaulting to 0 when nothing is
                // stored. Both values go as strings, so the body is a JSON object such as user_id
                // "12" and eventor_id "34".
                jsonValues.put("user_id", "" + userCredentials.getInt("id", 0));
                jsonValues.put("eventor_id", id);

                body = RequestBody.create(JSON, gson.toJson(jsonValues));
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                // execute() blocks this background thread until the reply arrives; a network
                // failure throws IOException, which the outer catch turns into a toast.
                response = client.newCall(request).execute();

                content = response.body().string();
                Log.e("EventDetailsActivity", " doInBackground: " + content);
                JSONObject jsonObject = new JSONObject(content);
                // getInt throws when the key is absent or not a number, which also lands in the
                // outer catch. A value other than 0 or 1 matches no case and leaves the dialog and
                // the button as they are.
                success = jsonObject.getInt("success");
                switch (success) {
                    case 0:
                        mDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserProfile.this, getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                            }
                        });
                        try {
                            // On a refused follow, flag stays true, the value that started this
                            // task, so the next click tries Follow again.
                            flag = true;
                            editor.putBoolean("user" + id, true);
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // The success branch touches views, so it runs on the UI thread. Setting
                        // flag to false makes the next click run Unfollow, and the stored flag for
                        // a profile id "34" is written under the key "user34".
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                follow.setText(getResources().getString(R.string.un_follow));
                                follow.setBackgroundResource(R.drawable.edit_text_white);
                                follow.setTextColor(Color.WHITE);
                                flag = false;
                                try {
                                    editor.putBoolean("user" + id, false);
                                    editor.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                }
            } catch (Exception e) {
                // Reached for a malformed URL, an I/O failure, a body that isn't JSON or a missing
                // success key; the user only sees the generic failure toast.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        Toast.makeText(UserProfile.this, getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Mirror of Follow against the unfollow script, with the same body and the same reply handling
     * but opposite flag values.
     */
    public class Unfollow extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        String content = null;
        Request request;
        Response response;
        URL url;
        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });
            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/unfollow.php");

                Map<String, String> jsonValues = new HashMap<String, String>();
                jsonValues.put("user_id", "" + userCredentials.getInt("id", 0));
                jsonValues.put("eventor_id", id);

                body = RequestBody.create(JSON, gson.toJson(jsonValues));
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();

                content = response.body().string();
                Log.e("EventDetailsActivity", " doInBackground: " + content);
                JSONObject jsonObject = new JSONObject(content);
                success = jsonObject.getInt("success");
                switch (success) {
                    // On a refused unfollow, flag stays false, the value that started this task,
                    // so the next click retries Unfollow.
                    case 0:
                        mDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserProfile.this, getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                            }
                        });
                        try {
                            flag = false;
                            editor.putBoolean("user" + id, false);
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // On success, flag becomes true so the next click runs Follow, and the button
                    // shows the follow label again.
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                follow.setText(getResources().getString(R.string.follow));
                                follow.setBackgroundResource(R.drawable.edit_text_white);
                                follow.setTextColor(Color.WHITE);
                                flag = true;
                                try {
                                    editor.putBoolean("user" + id, true);
                                    editor.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        Toast.makeText(UserProfile.this, getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Loads the profile in one background pass: first the user's events, then the followers. The
     * second request starts only if the first part finished without throwing. Both use the same
     * client and reassign the task's url, body, request, response and content fields.
     */
    public class AllEventsProfile extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        String content = null;
        Request request;
        Response response;
        URL url;
        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... params) {
            // Fresh lists replace the fields before any request, so a tab selected during loading
            // sees empty lists instead of stale ones.
            Events = new ArrayList<>();
            pastEvents = new ArrayList<>();
            comingEvents = new ArrayList<>();

            followersList = new ArrayList<>();

            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_all_user_events.php");
                Map<String, Integer> jsonValues = new HashMap<String, Integer>();
                // Unlike the follow tasks, the id goes as a JSON number here, for example user_id
                // 34 for the string "34".
                jsonValues.put("user_id", Integer.parseInt(id));
                body = RequestBody.create(JSON, gson.toJson(jsonValues));
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();

                content = response.body().string();
                JSONObject jsonObject = new JSONObject(content);
                success = jsonObject.getInt("success");
                switch (success) {
                    // The server reported no events: the no-events text replaces the spinner, and
                    // the events counter keeps its layout text.
                    case 0:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                no_events.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        break;
                    case 1:
                        // Any element missing one of the read keys throws JSONException, which
                        // stops the loop, skips the followers request and goes to the catch block.
                        JSONArray jsonArray = jsonObject.getJSONArray("event");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject eventObject = jsonArray.getJSONObject(i);
                            // The Event gets the seventeen server strings followed by two "0" and
                            // five "false" constants; the same arguments are built again below as
                            // a separate object for the past or upcoming list.
                            Events.add(new Event(eventObject.getString("id"), eventObject.getString("website"), eventObject.getString("by_id"), eventObject.getString("contact_email")
                                    , eventObject.getString("contact_facebook"), eventObject.getString("contact_phone"), eventObject.getString("location_lat")
                                    , eventObject.getString("location_long"), eventObject.getString("start_time"), eventObject.getString("end_time")
                                    , eventObject.getString("image"), eventObject.getString("tags_ids"), eventObject.getString("name")
                                    , eventObject.getString("description"), eventObject.getString("link"), eventObject.getString("interests"), eventObject.getString("interested")
                                    , "0", "0", "false", "false", "false", "false", "false"));


                            // start_time is parsed with the given pattern in the device's default
                            // time zone. A start one hour before now goes to pastEvents, while a
                            // start equal to now goes to comingEvents because before() is strict.
                            // A start that doesn't match the pattern throws ParseException and
                            // ends in the catch block.
                            if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventObject.getString("start_time")).before(new Date())) {

                                pastEvents.add(new Event(eventObject.getString("id"), eventObject.getString("website"), eventObject.getString("by_id"), eventObject.getString("contact_email")
                                        , eventObject.getString("contact_facebook"), eventObject.getString("contact_phone"), eventObject.getString("location_lat")
                                        , eventObject.getString("location_long"), eventObject.getString("start_time"), eventObject.getString("end_time")
                                        , eventObject.getString("image"), eventObject.getString("tags_ids"), eventObject.getString("name")
                                        , eventObject.getString("description"), eventObject.getString("link"), eventObject.getString("interests"), eventObject.getString("interested")
                                        , "0", "0", "false", "false", "false", "false", "false"));

                            } else {

                                comingEvents.add(new Event(eventObject.getString("id"), eventObject.getString("website"), eventObject.getString("by_id"), eventObject.getString("contact_email")
                                        , eventObject.getString("contact_facebook"), eventObject.getString("contact_phone"), eventObject.getString("location_lat")
                                        , eventObject.getString("location_long"), eventObject.getString("start_time"), eventObject.getString("end_time")
                                        , eventObject.getString("image"), eventObject.getString("tags_ids"), eventObject.getString("name")
                                        , eventObject.getString("description"), eventObject.getString("link"), eventObject.getString("interests"), eventObject.getString("interested")
                                        , "0", "0", "false", "false", "false", "false", "false"));
                            }

                        }

                        // The first display shows every event rather than either tab's list, and
                        // the counter shows the total. For example, 3 past and 2 upcoming events
                        // show 5.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userEventsAdapter = new CustomAdapter(userEventsRecycler, Events, UserProfile.this);
                                userEventsRecycler.setLayoutManager(new LinearLayoutManager(UserProfile.this));
                                userEventsRecycler.setAdapter(userEventsAdapter);
                                progressBar.setVisibility(View.GONE);
                                // With an empty array the recycler stays hidden, as set in
                                // onCreate, and only the no-events text appears.
                                if (Events.size() == 0)
                                    no_events.setVisibility(View.VISIBLE);
                                else
                                    userEventsRecycler.setVisibility(View.VISIBLE);

                                eventsTV.setText(String.valueOf(Events.size()));
                            }
                        });
                        break;
                }

                //followers

                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_my_followers.php");
                // Runs after either outcome of the events request, including success 0, as long as
                // nothing above threw.
                Map<String, Integer> jsonValues1 = new HashMap<String, Integer>();
                jsonValues1.put("user_id", Integer.parseInt(id));

                body = RequestBody.create(JSON, gson.toJson(jsonValues1));
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();

                content = response.body().string();

                JSONObject myJson = new JSONObject(content);
                success = myJson.getInt("success");
                // Success 0 leaves the followers counter with its layout text.
                switch (success) {
                    case 0:
                        break;
                    case 1:
                        JSONArray myArray = myJson.getJSONArray("data");
                        for (int i = 0; i < myArray.length(); i++) {
                            JSONObject object = myArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            // user_id is read as an int and stored as its decimal string. Only the
                            // list's size reaches the screen in this class.
                            map.put("id", (object.getInt("user_id")) + "");
                            map.put("name", object.getString("name"));
                            map.put("image", object.getString("image"));
                            followersList.add(map);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                followersTV.setText(followersList.size() + "");
                            }
                        });


                        break;
                }


            } catch (Exception e) {
                // Runnables posted with runOnUiThread run in order, so the event display posted
                // earlier has already run when this check happens. A failure in the followers
                // request therefore keeps a shown event list, and only hides the spinner.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (userEventsRecycler.getVisibility() != View.VISIBLE)
                            no_events.setVisibility(View.VISIBLE);
                    }
                });
            }

            return null;
        }
    }
}

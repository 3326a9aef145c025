/*
 * Shows the signed-in user's profile screen. It shows the name and photo from the
 * "userCredentials" preferences, the follower, following and event counts, and the user's events
 * split into upcoming and past tabs. onCreateView builds the view with the progress bar showing
 * and the list hidden, and each onResume starts an AllEventsProfile task when the network is
 * available. That task posts the stored user id to three server scripts in turn, parses the JSON
 * replies, and pushes counts and new event lists to the views on the UI thread. The tab listener
 * and the task share the comingEvents and pastEvents fields, and the options menu opens other
 * screens, switches language or logs out.
 */
package net.priratix.eeventtii.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Locale;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.UserEventAdapter;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.AddEvent;
import net.priratix.eeventtii.ui.EditProfileActivity;
import net.priratix.eeventtii.ui.Followers;
import net.priratix.eeventtii.ui.Following;
import net.priratix.eeventtii.ui.MainActivity;
import net.priratix.eeventtii.ui.general.About;
import net.priratix.eeventtii.ui.general.Registration;
import net.priratix.eeventtii.ui.general.Sponsors;
import net.priratix.eeventtii.ui.grcode.ViewBarcode;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    TextView userName;
    TextView followersTV, followingTV, userEvents, no_events;
    ImageView userImage;

    RecyclerView userEventsRecycler;
    Utility utility;
    SharedPreferences userCredentials;

    /**
     * Events holds every loaded event, and each one also lands in exactly one of comingEvents or
     * pastEvents. The load swaps in new lists on the UI thread rather than changing these, and
     * their initial empty lists make a tab picked before the load ends show the no-events text.
     */
    ArrayList<Event> Events = new ArrayList<>(), comingEvents = new ArrayList<>(), pastEvents = new ArrayList<>();
    /**
     * Built as id, name and image maps from the follower and following replies; only their sizes
     * are shown on this screen.
     */
    ArrayList<HashMap<String, String>> followingsList, followersList;

    private int OPERATION_CODE = 15;
    UserEventAdapter userEventsAdapter;
    String result;
    TabLayout tabs;
    LinearLayout followers, following;
    ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // Created here so that onResume can check the network before starting any load.
        utility = new Utility(getContext());
    }

    //Method to update the language through the resources configuration
    public static void updateLanguage(Context ctx, String lang) {
        // A null or empty lang falls back to the device default locale, so updateLanguage(ctx,
        // "ar") selects Arabic while updateLanguage(ctx, "") resets to the default. The new locale
        // is written into ctx's resources, and views inflated after this use its strings.
        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();
        ctx.getResources().updateConfiguration(cfg, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View lv = inflater.inflate(R.layout.activity_profile, container, false);
        progressBar = lv.findViewById(R.id.progressBar);
        no_events = lv.findViewById(R.id.no_events);

        // The same preferences file holds the name, image, phone and id read in this class, and
        // logout clears it.
        userCredentials = this.getContext().getSharedPreferences("userCredentials", Context.MODE_PRIVATE);
        FloatingActionButton fab = lv.findViewById(R.id.btnCreate);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open add event activity
                Intent addIntent = new Intent(getContext(), AddEvent.class);
                startActivity(addIntent);
            }
        });

        Toolbar toolbar = lv.findViewById(R.id.user_profile_toolbar);
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        userName = lv.findViewById(R.id.user_profile_name);
        followersTV = lv.findViewById(R.id.user_profile_followers);
        followingTV = lv.findViewById(R.id.user_profile_following);
        userEvents = lv.findViewById(R.id.user_profile_number_of_events);
        userImage = lv.findViewById(R.id.user_profile_photo);

        tabs = lv.findViewById(R.id.tabs);

        followers = lv.findViewById(R.id.followers);
        following = lv.findViewById(R.id.following);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is upcoming and 1 is past. Each selection sets a new adapter and
                // layout manager instead of changing data in the old adapter, and it reads
                // whichever list the last load swapped in.
                switch (tab.getPosition()) {
                    case 0: {
                        userEventsAdapter = new UserEventAdapter(comingEvents, getContext());
                        userEventsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                        userEventsRecycler.setAdapter(userEventsAdapter);

                        // An empty list swaps the list for the no-events text and a non-empty one
                        // swaps back, so switching tabs shows exactly one of the two views.
                        if (comingEvents.size() == 0) {
                            no_events.setVisibility(View.VISIBLE);
                            userEventsRecycler.setVisibility(View.GONE);
                        }else{
                            userEventsRecycler.setVisibility(View.VISIBLE);
                            no_events.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case 1: {
                        userEventsAdapter = new UserEventAdapter(pastEvents, getContext());
                        userEventsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                        userEventsRecycler.setAdapter(userEventsAdapter);
                        if (pastEvents.size() == 0) {
                            no_events.setVisibility(View.VISIBLE);
                            userEventsRecycler.setVisibility(View.GONE);
                        }else{
                            no_events.setVisibility(View.GONE);
                            userEventsRecycler.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //open followers and following list
        followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Followers.class));
            }
        });
        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Following.class));
            }
        });

        //Adjust the toolbar
        toolbar.setTitle(userCredentials.getString("name", "can't load username"));
        userName.setText(userCredentials.getString("name", "can't load username"));
        try {
            // With no stored image, the literal text "null" is handed to Picasso; any exception
            // thrown while starting the load is only printed.
            String url = userCredentials.getString("image", "null");
            Log.d("image", url);
            // The photo is cropped to a circle by CircleTransformation, and the user drawable is
            // shown until the photo arrives.
            Picasso.with(getContext())
                    .load(url)
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.user)
                    .into(userImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        userEventsRecycler = lv.findViewById(R.id.rvUserProfile);
        // Nested scrolling is disabled, so the list does not take part in an enclosing
        // nested-scrolling parent's scroll.
        userEventsRecycler.setNestedScrollingEnabled(false);

        // Loading state: only the progress bar is visible until the task or the offline branch of
        // onResume hides it.
        progressBar.setVisibility(View.VISIBLE);
        userEventsRecycler.setVisibility(View.GONE);
        no_events.setVisibility(View.GONE);

        return lv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new load runs on every resume, so returning from AddEvent, EditProfileActivity or the
        // follower screens refreshes the counts and lists. With no network the progress bar is
        // hidden and a toast is shown, and the other views keep the state left by the previous
        // load.
        if (utility.isNetworkAvailable()) {
            new AllEventsProfile().execute();
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.check_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The profile menu supplies the item ids handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(getActivity(), About.class));
                return true;
            case R.id.action_sponsors:
                startActivity(new Intent(getActivity(), Sponsors.class));
                return true;
            case R.id.action_ar:
                // Changing the locale does not redraw screens that are already built, so
                // MainActivity is started afresh and this activity is finished, which inflates
                // everything again with the new language.
                updateLanguage(getActivity(), "ar");
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                return true;
            case R.id.action_en:
                updateLanguage(getActivity(), "en");
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                return true;
            case R.id.action_edit:
                startActivity(new Intent(getContext(), EditProfileActivity.class));
                return true;
            case R.id.action_qrcode:
                Intent qr_intent = new Intent(getContext(), ViewBarcode.class);
                // "09" and "0" are passed when phone or name is missing from the preferences.
                qr_intent.putExtra("phone", userCredentials.getString("phone", "09"));
                qr_intent.putExtra("name", userCredentials.getString("name", "0"));
                startActivity(qr_intent);
                return true;
            case R.id.action_settings:
                //logout
                userCredentials.edit().clear().apply();
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), Registration.class));
                return true;
            default:
                // Unhandled items go to the Fragment default, which returns false so other
                // handlers may take them.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the three requests one after another on a worker thread. There is no onPostExecute, so
     * every view update is posted with activity.runOnUiThread from inside doInBackground. The
     * Object parameters are ignored and the String result is null.
     */
    public class AllEventsProfile extends AsyncTask<Object, Void, String> {
        /**
         * Media type for the JSON request bodies built from the maps below.
         */
        final public MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        /**
         * One client serves all three calls of a task, and each new task makes its own client.
         */
        private OkHttpClient client = new OkHttpClient();
        /**
         * url, request, response, body, success and content are reused by each request in turn, so
         * afterwards they hold the values of the last request that ran.
         */
        URL url;
        Request request;
        Response response;
        RequestBody body;
        int success;
        String content = null;
        /**
         * Gson only turns the request maps into JSON; replies are parsed with org.json.
         */
        Gson gson = new Gson();
        // taken on the UI thread when the load starts, as the fragment may be detached before it ends
        FragmentActivity activity = getActivity();

        @Override
        protected String doInBackground(Object... params) {
            // filled here and handed to the tabs on the UI thread once complete
            final ArrayList<Event> events = new ArrayList<>();
            final ArrayList<Event> past = new ArrayList<>();
            final ArrayList<Event> coming = new ArrayList<>();
            // Reset at the start of each load so the counts reflect only this load's replies.
            followingsList = new ArrayList<>();
            followersList = new ArrayList<>();
            try {
                //Followers
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_my_followers.php");
                Map<String, Object> map = new HashMap<>();
                map.put("user_id", userCredentials.getInt("id", 0));
                body = RequestBody.create(JSON, gson.toJson(map));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                // The body is read in full as text and must be a JSON object with an integer
                // success field. Otherwise the JSONException jumps to the catch block, and the
                // following and events requests are never made.
                content = response.body().string();
                JSONObject resultJson = new JSONObject(content);
                success = resultJson.getInt("success");

                // Only success 1 is handled, and any other value leaves the followers count as it
                // was. For example, a data array with three entries sets the followers text to
                // "3".
                switch (success) {
                    case 1: {
                        JSONArray jsonDetailArray = resultJson.getJSONArray("data");
                        for (int i = 0; i < jsonDetailArray.length(); i++) {
                            JSONObject userDetails = jsonDetailArray.getJSONObject(i);
                            HashMap<String, String> followerDetails = new HashMap<>();
                            // user_id is read as an int and stored as text, so 7 becomes "7". A
                            // missing user_id, name or image field throws and ends the whole load.
                            followerDetails.put("id", "" + userDetails.getInt("user_id"));
                            followerDetails.put("name", userDetails.getString("name"));
                            followerDetails.put("image", userDetails.getString("image"));
                            followersList.add(followerDetails);
                        }
                        // Views may only be changed on the UI thread, so the count update is
                        // posted to the activity captured when the task was created.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                followersTV.setText("" + followersList.size());
                            }
                        });
                        break;
                    }
                }

                //Followings
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_my_following.php");
                Map<String, Object> map2 = new HashMap<>();
                map2.put("user_id", userCredentials.getInt("id", 0));
                body = RequestBody.create(JSON, gson.toJson(map2));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                content = response.body().string();
                JSONObject resultJson2 = new JSONObject(content);
                success = resultJson2.getInt("success");

                // Handled like the followers reply: only success 1 updates the following count.
                switch (success) {
                    case 1: {
                        JSONArray jsonDetailArray = resultJson2.getJSONArray("data");
                        for (int i = 0; i < jsonDetailArray.length(); i++) {
                            JSONObject userDetails = jsonDetailArray.getJSONObject(i);
                            HashMap<String, String> followingDetails = new HashMap<>();
                            // Following entries carry their id in eventor_id rather than user_id.
                            followingDetails.put("id", "" + userDetails.getInt("eventor_id"));
                            followingDetails.put("name", userDetails.getString("name"));
                            followingDetails.put("image", userDetails.getString("image"));
                            followingsList.add(followingDetails);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                followingTV.setText("" + followingsList.size());
                            }
                        });
                        break;
                    }
                }

                //Events
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_all_user_events.php");
                Map<String, Object> map3 = new HashMap<>();
                map3.put("user_id", userCredentials.getInt("id", 0));

                body = RequestBody.create(JSON, gson.toJson(map3));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                content = response.body().string();

                JSONObject resultJson3 = new JSONObject(content);
                success = resultJson3.getInt("success");

                // success 0 shows the no-events text, hides the progress bar and shows the size of
                // the current Events list, which is 0 on the first load. A value other than 0 or 1
                // posts nothing, so the progress bar stays visible.
                switch (success) {
                    case 0: {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                no_events.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                userEvents.setText(String.valueOf(Events.size()));

                            }
                        });
                        break;
                    }
                    case 1: {
                        JSONArray jsonDetailArray = resultJson3.getJSONArray("event");
                        for (int i = 0; i < jsonDetailArray.length(); i++) {
                            JSONObject eventDetails = jsonDetailArray.getJSONObject(i);
                            // Every event is added to events and is also rebuilt from the same
                            // JSON into past or coming, so the lists hold separate Event objects.
                            // The last seven constructor arguments are the fixed values "0", "0"
                            // and five "false".
                            events.add(new Event(
                                    eventDetails.getString("id"),
                                    eventDetails.getString("website"),
                                    eventDetails.getString("by_id"),
                                    eventDetails.getString("contact_email"),
                                    eventDetails.getString("contact_facebook"),
                                    eventDetails.getString("contact_phone"),
                                    eventDetails.getString("location_lat"),
                                    eventDetails.getString("location_long"),
                                    eventDetails.getString("start_time"),
                                    eventDetails.getString("end_time"),
                                    eventDetails.getString("image"),
                                    eventDetails.getString("tags_ids"),
                                    eventDetails.getString("name"),
                                    eventDetails.getString("description"),
                                    eventDetails.getString("link"),
                                    eventDetails.getString("interests"),
                                    eventDetails.getString("interested"), "0", "0", "false", "false", "false", "false", "false"));

                            // start_time is parsed with the pattern yyyy-MM-dd HH:mm:ss in the
                            // device's default time zone and compared with the current moment. An
                            // event that started an hour ago goes to past, and one starting in an
                            // hour goes to coming. A start exactly equal to now counts as coming
                            // because before is strict. A start_time in another format throws
                            // ParseException and ends the whole load.
                            if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDetails.getString("start_time")).before(new Date())) {
                                past.add(new Event(
                                        eventDetails.getString("id"),
                                        eventDetails.getString("website"),
                                        eventDetails.getString("by_id"),
                                        eventDetails.getString("contact_email"),
                                        eventDetails.getString("contact_facebook"),
                                        eventDetails.getString("contact_phone"),
                                        eventDetails.getString("location_lat"),
                                        eventDetails.getString("location_long"),
                                        eventDetails.getString("start_time"),
                                        eventDetails.getString("end_time"),
                                        eventDetails.getString("image"),
                                        eventDetails.getString("tags_ids"),
                                        eventDetails.getString("name"),
                                        eventDetails.getString("description"),
                                        eventDetails.getString("link"),
                                        eventDetails.getString("interests"),
                                        eventDetails.getString("interested"), "0", "0", "false", "false", "false", "false", "false"));
                            } else {
                                coming.add(new Event(
                                        eventDetails.getString("id"),
                                        eventDetails.getString("website"),
                                        eventDetails.getString("by_id"),
                                        eventDetails.getString("contact_email"),
                                        eventDetails.getString("contact_facebook"),
                                        eventDetails.getString("contact_phone"),
                                        eventDetails.getString("location_lat"),
                                        eventDetails.getString("location_long"),
                                        eventDetails.getString("start_time"),
                                        eventDetails.getString("end_time"),
                                        eventDetails.getString("image"),
                                        eventDetails.getString("tags_ids"),
                                        eventDetails.getString("name"),
                                        eventDetails.getString("description"),
                                        eventDetails.getString("link"),
                                        eventDetails.getString("interests"),
                                        eventDetails.getString("interested"), "0", "0", "false", "false", "false", "false", "false"));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // All three lists are replaced together on the UI thread, so the
                                // tab listener, which also runs there, sees either the old set or
                                // the new one.
                                Events = events;
                                pastEvents = past;
                                comingEvents = coming;
                                // the list of the selected tab: upcoming at first
                                ArrayList<Event> shown = tabs.getSelectedTabPosition() == 1 ? pastEvents : comingEvents;
                                // Position 1 shows past. Position 0, or -1 when no tab is
                                // selected, shows upcoming.
                                userEventsAdapter = new UserEventAdapter(shown, getContext());
                                userEventsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                                userEventsRecycler.setAdapter(userEventsAdapter);
                                progressBar.setVisibility(View.GONE);

                                // Only one of the list or the no-events text is made visible here,
                                // and the other keeps its earlier visibility, which is hidden
                                // right after onCreateView.
                                if (shown.size() == 0) {
                                    no_events.setVisibility(View.VISIBLE);
                                }else{
                                    userEventsRecycler.setVisibility(View.VISIBLE);
                                }
                                // The count is the total of both tabs; for example, 2 past and 3
                                // upcoming events show 5.
                                userEvents.setText(String.valueOf(Events.size()));

                            }
                        });

                    }
                }
            } catch (Exception e) {
                // A failure anywhere lands here, whether a network error, a missing JSON field or
                // a bad date. Requests after the failing one are not made, counts already posted
                // stay shown, and the toast names a connection problem whatever the cause.
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(activity, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Nothing reads this value; the posted runnables make all the view updates.
            return null;
        }
    }
}

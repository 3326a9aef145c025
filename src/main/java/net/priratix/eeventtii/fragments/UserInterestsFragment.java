/*
 * Shows the events that match the user's tags. Each time the fragment resumes it checks the
 * network, empties the Events list and starts InterestEvents, which posts the stored user id as
 * JSON and turns each returned event into an Event. On the UI thread it then swaps the progress
 * bar for a list backed by EventsOfInterest. An empty answer, a missing network and any exception
 * while fetching or parsing all end in showMessage, which leaves only the message text visible.
 * Views and preferences are looked up in onCreateView, so onResume relies on it having run first.
 */
package net.priratix.eeventtii.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.EventsOfInterest;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Interests tab: the events whose tags meet the user's tags (get_interest.php), shown with
 * EventsOfInterest. No events or no network show a message instead of the list.
 */
public class UserInterestsFragment extends Fragment {

    ProgressBar progressBar;
    RecyclerView interestsRecycler;
    TextView no_interests;
    Toolbar toolbar;
    ArrayList<Event> Events;
    EventsOfInterest eventsAdapter;

    SharedPreferences userCredentials;
    Utility utility;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utility only keeps this context for its network check and the server address used by
        // InterestEvents.
        utility = new Utility(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_interests, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getActivity().getResources().getString(R.string.interests_title));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        progressBar = view.findViewById(R.id.progressBar);
        interestsRecycler = view.findViewById(R.id.interests_recycler);
        no_interests = view.findViewById(R.id.no_interests);

        // The same "userCredentials" file that BackGroundProccessing fills after SMS verification;
        // only the "id" entry is read here.
        userCredentials = getContext().getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

        // Starting state is spinner only, until InterestEvents or showMessage decides what to
        // show.
        progressBar.setVisibility(View.VISIBLE);
        interestsRecycler.setVisibility(View.GONE);
        no_interests.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs on every resume, not once, so returning to the tab reloads the list.
        // Events is replaced first, so results never pile up from an earlier load.
        if (utility.isNetworkAvailable()) {
            Events = new ArrayList<>();
            new InterestEvents().execute();
        } else {
            showMessage(R.string.check_internet_connection);
        }
    }

    /**
     * All three views are set each time, so the spinner and the list are hidden whichever state
     * came before.
     */
    public void showMessage(int message) {
        no_interests.setText(message);
        no_interests.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        interestsRecycler.setVisibility(View.GONE);
    }

    /**
     * Inner class, so it reads and fills the fragment's Events, utility and userCredentials
     * directly; all its work and its UI updates happen in doInBackground.
     */
    public class InterestEvents extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        Response response;
        Request request;
        String content = null;
        Gson gson = new Gson();
        URL url;
        int success;

        @Override
        protected String doInBackground(Object... params) {
            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_interest.php");

                Map<String, Integer> data = new HashMap<>();
                // Falls back to 0 when no id is stored; the body then reads {"user_id":0}.
                data.put("user_id", userCredentials.getInt("id", 0));
                body = RequestBody.create(JSON, gson.toJson(data));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                content = response.body().string();
                Log.d("interests", content);
                JSONObject object = new JSONObject(content);
                success = object.getInt("success");

                // Only 0 and 1 are handled; any other success value changes nothing, so the
                // spinner stays up.
                switch (success) {
                    case 0:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(R.string.interests_empty);
                            }
                        });
                        break;
                    case 1:
                        JSONArray events = object.getJSONArray("events");
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject oneEvent = events.getJSONObject(i);
                            // Uses the 24-argument constructor: seventeen values come from the
                            // answer, and the last seven are fixed as "0", "0" and five "false". A
                            // key missing from any event makes getString throw, which ends in the
                            // connection message.
                            Events.add(new Event(oneEvent.getString("id"), oneEvent.getString("website"), oneEvent.getString("by_id"),
                                    oneEvent.getString("contact_email"), oneEvent.getString("contact_facebook"), oneEvent.getString("contact_phone"),
                                    oneEvent.getString("location_lat"), oneEvent.getString("location_long"), oneEvent.getString("start_time"),
                                    oneEvent.getString("end_time"), oneEvent.getString("image"), oneEvent.getString("tags_ids"), oneEvent.getString("name"),
                                    oneEvent.getString("description"), oneEvent.getString("link"), oneEvent.getString("interests"), oneEvent.getString("interested"),
                                    "0", "0", "false", "false", "false", "false", "false"));
                        }
                        // Views may only be touched on the main thread, so the list is shown from
                        // a Runnable posted to the activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                interestsRecycler.setVisibility(View.VISIBLE);
                                // A new layout manager and adapter are set on each load, built
                                // over the freshly filled Events.
                                interestsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

                                eventsAdapter = new EventsOfInterest(Events, getContext());
                                interestsRecycler.setAdapter(eventsAdapter);
                            }
                        });
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(R.string.check_internet_connection);
                    }
                });
            }
            // The result is unused; there is no onPostExecute.
            return null;
        }
    }
}

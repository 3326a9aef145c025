/*
 * Shows the home screen: a toolbar with an attend action, a rotating two-page ad pager and a list
 * of events fetched from the server. Each resume, pull-to-refresh or retry tap starts an AllEvents
 * task, which posts the user id, parses the JSON reply into Event objects on a worker thread and
 * then, on the UI thread, installs a new CustomAdapter or shows the retry panel. The progress bar,
 * retry panel, list and refresh spinner are switched together as one loading, loaded or failed
 * state. getAds starts a Timer that onDestroyView cancels.
 */
package net.priratix.eeventtii.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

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
import java.util.Timer;
import java.util.TimerTask;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.AdsAdapter;
import net.priratix.eeventtii.adapters.CustomAdapter;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.AttendEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    //UI
    ProgressBar progressBar;
    RecyclerView eventsRecycler;
    /**
     * Replaced by a fresh list before every load; each AllEvents task keeps its own reference, so
     * a later load never adds to a list already shown.
     */
    ArrayList<Event> Events;
    CustomAdapter eventsAdapter;
    Toolbar toolbar;
    SwipeRefreshLayout refresh;
    LinearLayout internet_before;
    Button try_again;
    ScrollView scrollView;
    ViewPager vpager;

    /**
     * Read by getAds to decide whether the ad pager is visible; it is reset to true on every
     * onCreateView.
     */
    boolean flag = true;

    ArrayList<HashMap<String, String>> adsList;
    /**
     * Created in getAds and cancelled in onDestroyView, so getAds has to run before the view is
     * destroyed.
     */
    Timer timer;

    SharedPreferences userCredentials;
    Utility utility;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView because onResume and the click handlers all use
        // it to check the network.
        utility = new Utility(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getActivity().getResources().getString(R.string.events));
        toolbar.setLogo(R.drawable.eeventti_small);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        progressBar = view.findViewById(R.id.progressBar);
        eventsRecycler = view.findViewById(R.id.fragment_all_events_recycler);
        eventsRecycler.setNestedScrollingEnabled(false);
        refresh = view.findViewById(R.id.refresh);
        internet_before = view.findViewById(R.id.internet_before);
        try_again = view.findViewById(R.id.try_again);
        scrollView = view.findViewById(R.id.scroll);
        vpager = view.findViewById(R.id.vpager);

        userCredentials = getContext().getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

        // Starts in the loading state: spinner shown, list and retry panel hidden until a load
        // finishes.
        progressBar.setVisibility(View.VISIBLE);
        eventsRecycler.setVisibility(View.GONE);
        internet_before.setVisibility(View.GONE);

        refresh.setOnRefreshListener(this);

        try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                eventsRecycler.setVisibility(View.GONE);
                internet_before.setVisibility(View.GONE);

                // Without a network the retry panel is shown again and no task is started.
                if (utility.isNetworkAvailable()) {
                    Events = new ArrayList<>();
                    new AllEvents().execute();
                } else {
                    Toast.makeText(getActivity(), "No Internet", Toast.LENGTH_SHORT).show();
                    internet_before.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    eventsRecycler.setVisibility(View.GONE);

                }

            }
        });
        // pull-to-refresh only while the list is scrolled to the top
        ViewTreeObserver.OnScrollChangedListener listener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Within 50 pixels of the top the swipe gesture is enabled; further down it is
                // disabled, so scrolling back up through the list does not trigger a reload.
                if (scrollView.getScrollY() < 50) {
                    refresh.setEnabled(true);
                } else {
                    refresh.setEnabled(false);
                }
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(listener);
        flag = true;
        // Runs on each view creation, which starts a new ad Timer each time.
        getAds();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads the events; of the offline paths, only this one
        // also hides the ad pager.
        if (utility.isNetworkAvailable()) {
            Events = new ArrayList<>();
            new AllEvents().execute();
        } else {
            Toast.makeText(getActivity(), "No Internet", Toast.LENGTH_SHORT).show();
            internet_before.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            eventsRecycler.setVisibility(View.GONE);
            vpager.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_attend:
                Intent intent = new Intent(getActivity(), AttendEvent.class);
                intent.putExtra("flag", true);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the request and the JSON parsing in doInBackground and returns null; with no
     * onPostExecute, every view change is posted to the UI thread through the activity captured
     * when the task was created.
     */
    public class AllEvents extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        Response response;
        Request request;
        String content = null;
        Gson gson;
        URL url;
        int success;
        // taken on the UI thread when the load starts: the fragment may be detached, or a refresh
        // may replace Events, before the load ends
        FragmentActivity activity = getActivity();
        ArrayList<Event> loaded = Events;

        public AllEvents() {
            gson = new Gson();
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                // Posts to plain HTTP at the host given by Utility; the stored user id, or 0 when
                // none is saved, goes in a JSON body such as {"user_id":42}.
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_all_events.php");

                Map<String, Integer> events = new HashMap<>();
                events.put("user_id", userCredentials.getInt("id", 0));
                body = RequestBody.create(JSON, gson.toJson(events));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                // execute blocks this worker thread until the reply arrives; the body is read once
                // as a string.
                content = response.body().string();
                Log.e("content ", content);
                JSONObject object = new JSONObject(content);
                // A reply without an integer success field throws here and ends in the catch
                // block, which shows the retry panel.
                success = object.getInt("success");

                switch (success) {
                    case 1:
                        JSONArray event = object.getJSONArray("event");
                        for (int i = 0; i < event.length(); i++) {
                            JSONObject oneEvent = event.getJSONObject(i);
                            // Each Event gets its fields as strings in the order of this
                            // constructor; the comment count is the length of the comment_ids
                            // array, e.g. three ids give "3", and a missing unread_comments key
                            // gives "0". Any other missing key throws and aborts the whole load,
                            // so rows already parsed are never shown.
                            loaded.add(new Event(oneEvent.getString("id"), oneEvent.getString("website"), oneEvent.getString("by_id"),
                                    oneEvent.getString("contact_email"), oneEvent.getString("contact_facebook"), oneEvent.getString("contact_phone"),
                                    oneEvent.getString("location_lat"), oneEvent.getString("location_long"), oneEvent.getString("start_time"),
                                    oneEvent.getString("end_time"), oneEvent.getString("image"), oneEvent.getString("tags_ids"), oneEvent.getString("name"),
                                    oneEvent.getString("description"), oneEvent.getString("link"), oneEvent.getString("interests"), oneEvent.getString("interested"),
                                    oneEvent.getJSONArray("comment_ids").length() + "", oneEvent.has("unread_comments") ? oneEvent.getString("unread_comments") : "0",
                                    oneEvent.getString("happeining_now"), oneEvent.getString("followed"), oneEvent.getString("eventor_image"),
                                    oneEvent.getString("verified_account"), oneEvent.getString("attend")
                            ));

                            Log.d("interests", oneEvent.getString("interests"));
                            Log.d("interested ", oneEvent.getString("interested"));
                        }
                        // Views may only be touched on the UI thread, so the result is posted
                        // through the captured activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                eventsRecycler.setVisibility(View.VISIBLE);
                                // A new layout manager and adapter are installed on every
                                // successful load, replacing any earlier list.
                                eventsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

                                eventsAdapter = new CustomAdapter(eventsRecycler, loaded, getContext());
                                eventsRecycler.setAdapter(eventsAdapter);
                                refresh.setRefreshing(false);


                            }
                        });
                        break;
                    // Any success value other than 1 is treated as a failed load.
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                internet_before.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                refresh.setRefreshing(false);
                            }
                        });
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        internet_before.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        refresh.setRefreshing(false);
                    }
                });
            }

            return null;
        }
    }

    /**
     * Fills the ad list with two image entries, attaches them to the pager and, when there is more
     * than one page, starts a timer that flips between them.
     */
    public void getAds() {
        adsList = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://scontent-amt2-1.xx.fbcdn.net/v/t1.0-9/21034167_2203116799914691_5547572182428232302_n.png?_nc_cat=102&_nc_ht=scontent-amt2-1.xx&oh=02caf257e3958cb6dedac51be0957ca0&oe=5CA23210");
        adsList.add(map);
        HashMap<String, String> map2 = new HashMap<>();
        map2.put("url", "https://scontent-amt2-1.xx.fbcdn.net/v/t1.0-9/19748332_948719678599886_5687474111233249848_n.jpg?_nc_cat=111&_nc_ht=scontent-amt2-1.xx&oh=bea93ed4b3425d2aa40816176aa507c4&oe=5CB10D41");
        adsList.add(map2);
        if (adsList.size() > 1) {
            final AdsAdapter ads_adapter = new AdsAdapter(getActivity(), adsList);
            vpager.setAdapter(ads_adapter);
            // flag is set to true in onCreateView just before getAds is called.
            if (flag) {
                vpager.setVisibility(View.VISIBLE);
            } else {
                vpager.setVisibility(View.GONE);
            }
            // alternate between the two ad pages until the view is destroyed
            timer = new Timer();
            // First flip after 1000 ms, then every 5000 ms, on the Timer's own background thread;
            // the Handler posts each page change to the main looper because views may only be
            // changed there.
            timer.scheduleAtFixedRate(new TimerTask() {
                // This flag shadows the fragment field and tracks which page comes next: true
                // shows page 1, false shows page 0.
                boolean flag = true;
                Handler refresh = new Handler(Looper.getMainLooper());

                @Override
                public void run() {
                    if (flag) {
                        refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                vpager.setCurrentItem(1);
                            }
                        });
                        flag = false;
                    } else {
                        flag = true;
                        refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                vpager.setCurrentItem(0);
                            }
                        });
                    }
                }
            }, 1000, 5000);


        } else {
            vpager.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the page flips once the view, and the pager they touch, is gone; timer is set by
        // getAds, which onCreateView calls.
        timer.cancel();
    }

    @Override
    public void onRefresh() {
        if (utility.isNetworkAvailable()) {
            // Shows the spinner and starts a fresh load; offline, the spinner is stopped and the
            // retry panel shown instead.
            refresh.setRefreshing(true);
            Events = new ArrayList<>();
            new AllEvents().execute();
        } else {
            Toast.makeText(getActivity(), "No Internet", Toast.LENGTH_SHORT).show();
            internet_before.setVisibility(View.VISIBLE);
            refresh.setRefreshing(false);
        }

    }
}

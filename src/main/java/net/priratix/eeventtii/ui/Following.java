/*
 * Shows the items the signed-in user follows, fetched from the server each time the screen
 * resumes. onResume starts GetFollowings only when the network is available. Its background work
 * posts the stored user id as JSON and rebuilds followersList from the reply. For reply codes 0, 1
 * and 2, and on any exception, it then hands control to getFollowing on the UI thread.
 * getFollowing reads the shared followersList and switches between the list, the progress bar and
 * the empty view, so it must run only after a fetch has created that list.
 */
package net.priratix.eeventtii.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import net.priratix.eeventtii.adapters.FollowingAdapter;
import net.priratix.eeventtii.extra.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Following extends AppCompatActivity {
    LinearLayout empty;
    /**
     * Each entry maps "id", "name" and "image" to strings for one followed item. A new list is
     * created at the start of every fetch, so it stays null until the first GetFollowings begins.
     */
    ArrayList<HashMap<String, String>> followersList;
    Utility utility;
    ProgressBar progress;
    RecyclerView rv;
    SharedPreferences userCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        utility = new Utility(Following.this);
        // Holds the signed-in user's id under "id"; the fetch sends 0 when no id is stored.
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        rv = findViewById(R.id.rv);
        progress = findViewById(R.id.progress);

        empty = findViewById(R.id.empty);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here instead of in onCreate refreshes the list each time the user returns to
        // this screen. With no network nothing is started, and the views keep whatever state they
        // already have.
        if(utility.isNetworkAvailable())
            new GetFollowings().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the UI thread after a fetch. A non-empty list gets a new layout manager and adapter
     * on every call, while an empty list hides the RecyclerView and shows the empty view. The
     * progress bar is hidden in both branches.
     */
    public void getFollowing(){

        if (followersList.size() > 0) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    // Lays out 300 extra pixels beyond the visible area, so rows just off screen
                    // are prepared before scrolling reaches them.
                    return 300;
                }
            };
            rv.setLayoutManager(layoutManager);

            final FollowingAdapter adapter = new FollowingAdapter(this, followersList);
            rv.setAdapter(adapter);

            rv.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);

        }else{
            rv.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Performs the network call and JSON parsing off the main thread and returns null. Results
     * reach the screen only through the shared followersList and the runOnUiThread calls.
     */
    public class GetFollowings extends AsyncTask<Object, Void, String> {
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        URL url;
        RequestBody body;
        Request request;
        Response response;
        String content = null;

        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... arg0) {
            // Replacing the list rather than appending to it means a repeated fetch, for example
            // on every resume, never duplicates older entries.
            followersList = new ArrayList<HashMap<String, String>>();
            try {

                url = new URL( "http://" + utility.getSERVER_IP() + "/eventor/get_my_following.php");
                Map<String, Object> data =  new HashMap<String, Object>();
                // Gson turns the map into a body such as {"user_id":42}.
                data.put("user_id", userCredentials.getInt("id", 0));
                String jsonData = gson.toJson(data);
                body = RequestBody.create(JSON, jsonData);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                response = client.newCall(request).execute();
                content = response.body().string();

                JSONObject json = new JSONObject(content);
                // The reply's "success" field selects the branch. Code 1 carries a "data" array.
                // Codes 0 and 2 leave the new list empty, so getFollowing shows the empty view.
                success = json.getInt("success");
                switch (success) {
                    case 1:
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            HashMap<String, String> event = new HashMap<String, String>();
                            // eventor_id is read as an int and stored as its decimal string, so
                            // {"eventor_id":7,...} becomes "id" -> "7".
                            event.put("id", "" + object.getInt("eventor_id"));
                            event.put("name", object.getString("name"));
                            event.put("image", object.getString("image"));

                            followersList.add(event);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFollowing();


                            }
                        });
                        break;
                    case 2:
                    case 0:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFollowing();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFollowing();
                    }
                });
            }
            return null;
        }
    }
}

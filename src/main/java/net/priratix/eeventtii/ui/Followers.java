/*
 * Shows the users who follow the signed-in user. Each onResume with network starts GetFollowers,
 * which posts the stored user id to the server and turns each "data" entry into a map of id, name
 * and image. It then calls getFollowers on the UI thread, which shows the list through
 * FollowersAdapter or the empty view. Once the task runs, the success, non-success and exception
 * paths all end in getFollowers, so the progress bar is hidden in each case.
 */
package net.priratix.eeventtii.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import net.priratix.eeventtii.adapters.FollowersAdapter;
import net.priratix.eeventtii.extra.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Followers extends AppCompatActivity {
    RecyclerView rv;
    ProgressBar progress;
    LinearLayout empty;
    /**
     * Each entry maps "id", "name" and "image" to strings. The list is replaced on every
     * GetFollowers run.
     */
    ArrayList<HashMap<String, String>> followersList;
    SharedPreferences userCredentials;
    Utility utility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        utility = new Utility(this);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);
        rv = findViewById(R.id.rv);
        progress = findViewById(R.id.progress);
        empty = findViewById(R.id.empty);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is re-fetched on every resume, so returning to the screen refreshes it. With no
        // network, the views keep their current state.
        if(utility.isNetworkAvailable()) {
            new GetFollowers().execute();
        }
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Must run on the UI thread after followersList has been built. A non-empty list shows the
     * RecyclerView, and an empty list shows the empty view. The progress bar is hidden in both
     * cases.
     */
    public void getFollowers(){
        if(followersList.size()>0){
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {

                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    // Asks the layout manager to lay out 300 extra pixels of rows beyond the
                    // visible area, so nearby rows are ready before they scroll into view.
                    return 300;
                }

};
            rv.setLayoutManager(linearLayoutManager);
            FollowersAdapter followersAdapter = new FollowersAdapter(this,followersList);
            rv.setAdapter(followersAdapter);
            rv.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
        }else{
            rv.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);

        }
    }
    public class GetFollowers extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        Request request;
        Response response;
        String content = null;
        Gson gson = new Gson();
        URL url;
        int success;


        @Override
        protected String doInBackground(Object... strings) {
            // Replacing the list before the request means a failure shows the empty view rather
            // than results from an earlier run.
            followersList = new ArrayList<>();
            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_my_followers.php");

                Map<String, Object> jsonRequest = new HashMap<>();
                // The stored user id is sent as a number, defaulting to 0.
                jsonRequest.put("user_id", userCredentials.getInt("id", 0));

                /*JSON Request to Server*/
                body = RequestBody.create(JSON, gson.toJson(jsonRequest));

                /* Building Request*/
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                /*Response*/
                response = client.newCall(request)
                        .execute();
                content = response.body().string();
                Log.e("Followers", "doInBackground: " + content);


                 /*converting the content to json object*/
                JSONObject jResponse = new JSONObject(content);

                   /*extracting the success state */
                success = jResponse.getInt("success");
                switch (success) {
                    case 1:
                        JSONArray jsonArray = jResponse.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject eventObject = jsonArray.getJSONObject(i);
                            HashMap hashMap = new HashMap<>();
                            // user_id is turned into a string by appending "", because every map
                            // value is a String.
                            hashMap.put("id", eventObject.getInt("user_id") + "");
                            hashMap.put("name", eventObject.getString("name"));
                            hashMap.put("image", eventObject.getString("image"));
                            followersList.add(hashMap);
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getFollowers();

                            }
                        });

                        break;
                    // Any success value other than 1 leaves the new list empty, so getFollowers
                    // shows the empty view.
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFollowers();
                            }
                        });
                        break;
                }

            } catch (Exception e) {

                // If parsing fails partway through "data", the entries added before the failure
                // are still shown by getFollowers.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFollowers();
                    }
                });
            }
            return null;
        }
    }
}

/*
 * Shows a list of sponsors, each with a name, image, description, phone and web address, or an
 * empty view when there are none. Each onResume checks the network and, if it is available, starts
 * a GetSponsors task. That task rebuilds the shared sponsorsList from a JSON payload off the main
 * thread, then posts getSponsors() to the UI thread. getSponsors() then chooses between the
 * RecyclerView and the empty layout and hides the progress bar.
 */
package net.priratix.eeventtii.ui.general;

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

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.SponsorsAdapter;
import net.priratix.eeventtii.extra.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sponsors extends AppCompatActivity {

    SharedPreferences userCredentials;

    /**
     * Filled only by GetSponsors, one map per sponsor keyed by name, image, des, phone and web; it
     * stays null until the first task runs.
     */
    ArrayList<HashMap<String, String>> sponsorsList;

    Utility utility;
    RecyclerView rv;
    ProgressBar progress;
    LinearLayout empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsers);

        // Shows the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected by
        // closing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        utility = new Utility(this);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        rv = findViewById(R.id.rv);
        progress = findViewById(R.id.progress);
        empty = findViewById(R.id.empty);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs on every resume, not only once in onCreate, so returning to this screen
        // rebuilds the list; with no network nothing starts and the views stay as they are.
        if (utility.isNetworkAvailable()) {
            new GetSponsors().execute();
        }

    }

    /**
     * Must run on the UI thread after GetSponsors has assigned sponsorsList, since it touches
     * views and reads the list's size.
     */
    public void getSponsors() {
        if (sponsorsList.size() > 0) {
            LinearLayoutManager layoutManager;
            layoutManager = new LinearLayoutManager(this) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    // Asks the layout manager to lay out 300 extra pixels beyond the visible area,
                    // so rows just off screen are prepared before they scroll in.
                    return 300;

                }
            };


            rv.setLayoutManager(layoutManager);
            // A new adapter is built on each call, so every refresh replaces the whole list shown.
            SponsorsAdapter adapter = new SponsorsAdapter(this, sponsorsList);
            rv.setAdapter(adapter);
            rv.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);

        } else {
            // empty view
            rv.setVisibility(View.GONE);
            // With zero sponsors, progress and list are both hidden and only the empty layout is
            // visible.
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }


    public class GetSponsors extends AsyncTask<Object, Void, String> {

        Request request;
        Response response;
        RequestBody body;
        URL url;
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String content = null;
        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... params) {
            // Replaces the list rather than clearing it, so a repeated run never duplicates
            // entries from an earlier resume.
            sponsorsList = new ArrayList<>();
            try {
                // test data
                content = "{'success': 1,'data': [" +
                        "{'image': 'https://images.example/sponsor-logo.png','name': 'Sample Tech','phone': '+10000000000','web': 'http://sponsor.example','des':'مؤسسة متخصصة في مجال تقنية المعلومات ، تم تأسيسها عام 2017 ، توفر سامبل تك منتجات وخدمات وحلول تقنية فعالة من ناحية الأداء والتكلفة والتى تخدم مجال الأعمال حيث تشمل النشاطات المؤسسة خدمات إستشارية للشركات والمؤسسات ، والحلول البرمجية المختلفة .'}," +
                        "{'image': 'https://images.example/sponsor-logo.png','name': 'Sample Tech','phone': '+10000000000','web': 'http://sponsor.example','des':'مؤسسة متخصصة في مجال تقنية المعلومات ، تم تأسيسها عام 2017 ، توفر سامبل تك منتجات وخدمات وحلول تقنية فعالة من ناحية الأداء والتكلفة والتى تخدم مجال الأعمال حيث تشمل النشاطات المؤسسة خدمات إستشارية للشركات والمؤسسات ، والحلول البرمجية المختلفة .'}," +
                        "{'image': 'https://images.example/sponsor-logo.png','name': 'Sample Tech','phone': '+10000000000','web': 'http://sponsor.example','des':'مؤسسة متخصصة في مجال تقنية المعلومات ، تم تأسيسها عام 2017 ، توفر سامبل تك منتجات وخدمات وحلول تقنية فعالة من ناحية الأداء والتكلفة والتى تخدم مجال الأعمال حيث تشمل النشاطات المؤسسة خدمات إستشارية للشركات والمؤسسات ، والحلول البرمجية المختلفة .'}" +
                        "]}";

                JSONObject object = new JSONObject(content);
                // Only success 1 is handled; any other value skips parsing and never calls
                // getSponsors(), leaving the views unchanged.
                success = object.getInt("success");

                switch (success) {
                    case 1:
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject inner = array.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();

                            // getString throws if a sponsor lacks any of these five keys, which
                            // abandons the remaining items and the UI update.
                            map.put("name", inner.getString("name"));
                            map.put("image", inner.getString("image"));
                            map.put("des", inner.getString("des"));
                            map.put("phone", inner.getString("phone"));
                            map.put("web", inner.getString("web"));

                            sponsorsList.add(map);
                        }

                        // The views can only be changed on the UI thread, so the update is posted
                        // there instead of running in this background thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getSponsors();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // Errors are only logged; the screen keeps whatever it showed before.
                e.printStackTrace();

            }
            // The result is always null and onPostExecute is not overridden, so all output reaches
            // the UI through sponsorsList and the runnable above.
            return null;
        }

    }
}

/*
 * Shows the images of one event in a three-column grid. onCreate reads the event id from the
 * launching intent and, only when the network is available, sends it as the JSON object
 * {"event_id": n} through BackGroundProccessing with first argument 13. The overridden
 * onPostExecute parses the reply, fills file_maps and attaches a GalleryAdapter. Without a network
 * nothing is requested and the grid stays empty.
 */
package net.priratix.eeventtii.ui.general;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.GalleryAdapter;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.handlers.BackGroundProccessing;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gallery extends AppCompatActivity {

    SharedPreferences userCredentials;
    String event_id;
    Utility utility;
    RecyclerView rv_images;
    String result = "";
    /**
     * Image URLs keyed by their position in the reply, written as strings: the first image is
     * under "0", the second under "1", and so on. GalleryAdapter receives this map.
     */
    HashMap<String, String> file_maps = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);
        event_id = getIntent().getStringExtra("event_id");
        rv_images = findViewById(R.id.rv_images);
        utility = new Utility(Gallery.this);
        if (utility.isNetworkAvailable()) {

            try {
                Map<String, Object> request = new HashMap<>();
                // parseInt throws for a missing or non-numeric event_id. The outer catch turns
                // that into the something_went_wrong toast before any request is sent.
                request.put("event_id", Integer.parseInt(event_id));
                // the answer is read in onPostExecute, so the UI thread never waits for it
                BackGroundProccessing process = new BackGroundProccessing(Gallery.this) {
                    @Override
                    protected void onPostExecute(String answer) {
                        try {
                            result = answer;
                            JSONObject response = new JSONObject(result);
                            Log.d("response",result);
                            // Only success 1 changes the screen. A value of 2, or any other value,
                            // leaves the grid empty without a message.
                            switch(response.getInt("success")) {
                                case 1:
                                    JSONArray events = response.getJSONArray("events");
                                    for (int i = 0; i < events.length(); i++) {
                                        JSONObject event = events.getJSONObject(i);

                                        String image = event.getString("image");
                                        Log.d("fetch_image",image);
                                        System.out.println(image);
                                        file_maps.put(i + "", image);


                                    }
                                    GalleryAdapter adapter = new GalleryAdapter(Gallery.this, file_maps);

                                    rv_images.setLayoutManager(new GridLayoutManager(Gallery.this, 3));
                                    rv_images.setAdapter(adapter);

                                    break;
                                case 2:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(Gallery.this, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                process.execute(13, new Gson().toJson(request));
                // These logs run as soon as execute returns, before the reply has arrived.
                Log.d("request",new Gson().toJson(request));
                Log.d("event_id ", event_id);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(Gallery.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
            }
        }
    }
}

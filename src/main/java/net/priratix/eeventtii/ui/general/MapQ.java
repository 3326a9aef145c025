/*
 * Fragment that shows events as markers on a Mapbox map, plus a card with details of the marker
 * last tapped. Once the map is ready and the network is available, onCreateView starts
 * AllEventsMap. That task posts the user id to the server in the background, builds the events
 * list, and then, on the UI thread, adds one marker per event and installs the marker and map
 * click listeners. Tapping a marker fills and shows the card, and tapping the map hides it. The
 * card's button saves the chosen event in preferences and opens EventDetailsActivity.
 */
package net.priratix.eeventtii.ui.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.EventDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class MapQ  extends Fragment{

    MapView mMapView;
    private MapboxMap mMapboxMap;
    TextView eventname,interests,date,username;
    CardView eventcard;
    /**
     * The event shown on the card. The marker click search sets it, and the details button reads
     * it again when pressed, so the button opens the most recently tapped event.
     */
    Event event;
    double lat,lon;
    Button maps_event_card_more_details_button;
    Marker marker;
    /**
     * Filled by AllEventsMap on its background thread and read later by the marker click listener
     * on the UI thread.
     */
    ArrayList<Event> events;
    Utility utility;
    String result;
    SharedPreferences userCredentials;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.activity_events_maps, container,false);
        maps_event_card_more_details_button = view.findViewById(R.id.maps_event_card_more_details_button);
        mMapView = view.findViewById(R.id.mapView);
        // Hands the saved state to the map view. The overrides below forward the remaining
        // lifecycle calls to it in the same way.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {

                mMapboxMap = mapboxMap;

                mMapboxMap.getUiSettings().setZoomControlsEnabled(true);
                // The camera starts at this fixed point at zoom 10, before any markers exist.
                mMapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(15.568861, 32.529896), 10));
                // utility is only assigned near the end of onCreateView, so this callback must run
                // after that assignment.
                if( utility.isNetworkAvailable())
                {
                    new AllEventsMap().execute();
                }
            }
        });
        // Holds the user id sent with the request. When no id is stored, 0 is sent.
        userCredentials = this.getContext().getSharedPreferences("userCredentials",Context.MODE_PRIVATE);
        eventcard=view.findViewById(R.id.location_card);
        eventname =view.findViewById(R.id.maps_event_card_event_name);
        username = view.findViewById(R.id.maps_event_card_user_name);
        date=view.findViewById(R.id.maps_event_card_date_time);
        interests=view.findViewById(R.id.event_card_number_of_interested);
        utility = new Utility(getContext());

        return view ;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed together with the fragment's view, mirroring onCreateView,
        // which creates it.
        mMapView.onDestroy();
    }

    /**
     * Shortens a count with a thousands suffix. Below 1000 (negatives included) the number is
     * returned as is. Otherwise exp is the largest power of 1000 not above the count, and the
     * count divided by 1000^exp is printed with one decimal. For example, 1500 gives exp 1 and
     * "1.5 k", and 2500000 gives exp 2 and "2.5 M". The six letters cover exp 1 to 6, which is
     * enough for any long. The decimal separator follows the default locale.
     */
    public static String withSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f %c",
                count / Math.pow(1000, exp),
                "kMGTPE".charAt(exp-1));
    }
    /**
     * Background load of all event locations. It returns null and has no onPostExecute, so every
     * UI change is posted with runOnUiThread through the activity captured when the task was
     * built.
     */
    public class AllEventsMap extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String content = null;
        URL url;
        Request request;
        Response response;
        RequestBody body;
        int success;
        Gson gson = new Gson();
        // taken on the UI thread when the load starts, as the fragment may be detached before it ends
        FragmentActivity activity = getActivity();

        @Override
        protected String doInBackground(Object... params) {
            try {
                // The server address comes from Utility. The body is a JSON object whose only key
                // is "user_id".
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_all_events_locations.php");
                Map<String, Object> values = new HashMap<>();
                values.put("user_id", userCredentials.getInt("id", 0));
                body = RequestBody.create(JSON, gson.toJson(values));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();
                // The whole body is read here on the background thread. A network or parse failure
                // lands in the outer catch, which shows the check_internet_connection toast.
                content = response.body().string();
                JSONObject jsonObject = new JSONObject(content);
                // Only success 1 is handled. A value of 2, or any other value, leaves the map
                // without markers and shows no message.
                switch (jsonObject.getInt("success")){

                    case 1:
                        JSONArray temp =  jsonObject.getJSONArray("event");

                        // Each run replaces the field with a new list, one Event per entry of the
                        // "event" array.
                        events= new ArrayList<Event>();
                        for(int i=0;i<temp.length();i++){
                            JSONObject object = temp.getJSONObject(i);
                            // Only id, by_id, location_lat, location_long, start_time, end_time,
                            // name, interests and interested are read from each entry. The last
                            // two constructor arguments are fixed to "0".
                            Event event= new Event(object.getString("id"),object.getString("by_id"),
                                    object.getString("location_lat"),object.getString("location_long"),
                                    object.getString("start_time"),object.getString("end_time"),
                                    object.getString("name"), object.getString("interests"), object.getString("interested"),"0","0");
                            events.add(event);
                        }
                        Log.e("events"," doInBackground: "+events.size());
                        for(int i = 0 ;i<events.size();i++){
                            Log.e("events"," doInBackground: "+events.get(i).toString());}

                        try {
                            for(int i =0;i<events.size();i++) {
                                Log.e("events"," doInBackground: "+i);
                                // Coordinates are parsed as Float, and a value that is not a
                                // number throws. The inner catch only logs it, so markers already
                                // started for earlier events still appear and the click listeners
                                // are still installed.
                                final Float lat =Float.parseFloat(events.get(i).getLocation_lat());
                                final Float lon =Float.parseFloat(events.get(i).getLocation_long());
                                final String name = events.get(i).getName();

                                // Each marker gets its own thread whose only work is to post the
                                // marker's creation to the UI thread, where the map is touched.
                                // The threads run independently, so markers may be added in any
                                // order.
                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Icon icon = IconFactory.getInstance(activity).fromResource(R.drawable.loc);
                                                MarkerOptions marker =new MarkerOptions();
                                                marker.position(new LatLng(lat, lon));
                                                marker.title(name);
                                                marker.icon(icon);
                                                mMapboxMap.addMarker(marker);
                                            }
                                        });

                                    }
                                });
                                thread.start();
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // One listener serves every marker. It finds the event by the
                                // marker's position rather than keeping a link from marker to
                                // event.
                                mMapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(@NonNull Marker marker) {

                                        // find the event placed at the clicked marker's position
                                        for(int i=0;i<events.size();i++) {
                                            // Markers were built from the same Float values
                                            // widened to double, so the exact == test can match.
                                            // When two events share a position, the first in the
                                            // list wins. If none matches, the loop ends with the
                                            // last event.
                                            event=events.get(i);
                                            if (marker.getPosition().getLatitude() == Float.parseFloat(event.getLocation_lat()) && marker.getPosition().getLongitude() == Float.parseFloat(event.getLocation_long())) {
                                                break;
                                            }
                                        }
                                        try {
                                            eventname.setText(event.getName());
                                            PrettyTime pt= new PrettyTime();
                                            // Only the date before the first space is used, parsed
                                            // as yyyy-MM-dd. PrettyTime shows it relative to now,
                                            // and the time of day is dropped.
                                            String d=event.getStart_time().split(" ")[0];
                                            Date d2= new SimpleDateFormat("yyyy-MM-dd").parse(d);
                                            date.setText(pt.format(d2));
                                            // interests must be an integer string; for example,
                                            // "1500" is shown as "1.5 k".
                                            interests.setText(withSuffix(Integer.parseInt(event.getInterests())));
                                            Log.d("user_ny",event.getBy_id());
                                            // by_id is parsed as a JSON array, and its second
                                            // element is shown as the user name.
                                            username.setText(new JSONArray(event.getBy_id()).getString(1));
                                            // The listener is replaced on every marker tap. It
                                            // reads the event field when pressed, not when it was
                                            // set.
                                            maps_event_card_more_details_button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Each press overwrites the same keys in the "event"
                                                    // preferences file, and the intent itself carries no
                                                    // extras. apply() updates the in-memory values at
                                                    // once and writes to disk in the background, before
                                                    // the activity is started.
                                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("event", Context.MODE_PRIVATE).edit();
                                                    editor.putString("id", event.getId());
                                                    editor.putString("name", event.getName());
                                                    editor.putString("website", event.getWebsite());
                                                    editor.putString("by_id", event.getBy_id());
                                                    editor.putString("contact_email", event.getContact_email());
                                                    editor.putString("contact_facebook", event.getContact_facebook());
                                                    editor.putString("contact_phone", event.getContact_phone());
                                                    editor.putString("location_lat", event.getLocation_lat());
                                                    editor.putString("location_long", event.getLocation_long());
                                                    editor.putString("start_time", event.getStart_time());
                                                    editor.putString("end_time", event.getEnd_time());
                                                    editor.putString("image", event.getImage());
                                                    editor.putString("tags_ids", event.getTag_ids());
                                                    editor.putString("description", event.getDescription());
                                                    editor.putString("link", event.getLink());
                                                    editor.putString("interested", event.getInterested());
                                                    editor.putString("interests", event.getInterests());
                                                    editor.putString("comments", event.getComments());
                                                    editor.apply();
                                                    Intent it = new Intent(getActivity(), EventDetailsActivity.class);
                                                    startActivity(it);

                                                }
                                            });
                                            // The card is shown only if every step above
                                            // succeeded. An exception leaves the card's visibility
                                            // unchanged, possibly with some fields already
                                            // updated.
                                            eventcard.setVisibility(View.VISIBLE);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // Returning false leaves the map's default marker-click
                                        // handling in place after the card is filled.
                                        return false;
                                    }
                                });
                            }

                        });
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(@NonNull LatLng point) {
                                        // A tap on the map hides the card again.
                                        eventcard.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });

                        break;
                    case 2:
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
                // A Toast has to be shown from the UI thread, so it is posted through the captured
                // activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;

        }



    }

}

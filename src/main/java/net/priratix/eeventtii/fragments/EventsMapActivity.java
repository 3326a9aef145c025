/*
 * Fragment that inflates an event map card layout, looks up its card and text views, and reads the
 * private userCredentials preferences. The views, the preferences and a Utility helper are kept in
 * fields. A static formatter shortens large counts with a metric suffix.
 */
package net.priratix.eeventtii.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;

import java.util.ArrayList;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.pojos.Event;

public class EventsMapActivity extends Fragment {
    Marker marker;

    String result;
    double lat, lon;
    ArrayList<Event> events;
    Event event;

    TextView eventname, username, date, interests;

    SharedPreferences userCredentials;
    CardView eventcard;
    Utility utility;

    public EventsMapActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_events_map, container, false);

        userCredentials = getContext().getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

        eventcard = view.findViewById(R.id.location_card);
        eventname = view.findViewById(R.id.maps_event_card_event_name);
        username = view.findViewById(R.id.maps_event_card_user_name);
        date = view.findViewById(R.id.maps_event_card_date_time);
        interests = view.findViewById(R.id.event_card_number_of_interested);
        utility = new Utility(getContext());
        return view;
    }

    /**
     * Below 1000 the count is returned as is, negatives included; otherwise exp is the number of
     * whole thousands factors, e.g. 1500 gives log(1500)/log(1000) ≈ 1.06, exp 1 and "1.5 k",
     * while 2500000 gives exp 2 and "2.5 M". The decimal separator follows the default locale.
     */
    public static String withSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f %c", count / Math.pow(1000, exp), ("kMGTPE").charAt(exp - 1));
    }
}

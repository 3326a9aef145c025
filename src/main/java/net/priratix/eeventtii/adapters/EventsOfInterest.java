/*
 * Lists events as cards showing each one's name, image and the time from now to its start day.
 * Binding reads the Event at the row's position. Tapping a card copies that event's fields into
 * the "event" SharedPreferences file, commits them, and then opens EventDetailsActivity with an
 * intent that carries no extras. Each holder, when created, stores the preferences and their
 * editor in adapter fields, so every click writes through the editor of the most recently created
 * holder, and all of these editors point at the same file.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.EventDetailsActivity;

import org.ocpsoft.prettytime.PrettyTime;

public class EventsOfInterest extends RecyclerView.Adapter<EventsOfInterest.ViewHolder> {

        private static final String TAG = "CustomAdapter";
    private ArrayList<Event> EventsDataSet;
    private Context context;

    /**
     * Overwritten by every click with the tapped event before its fields are written.
     */
    private Event event;
    /**
     * Set in each ViewHolder constructor, not in the adapter's constructor, so both stay null
     * until the first holder exists.
     */
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;


    /**
     * Keeps the caller's list; the context loads images, opens preferences and starts the details
     * activity.
     */
    public EventsOfInterest(ArrayList<Event> EventsDataSet, Context context) {
        this.EventsDataSet = EventsDataSet;
        this.context=context;
    }

    public EventsOfInterest() {

    }
    public Event getEvent(int pos){
        return EventsDataSet.get(pos);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses event_card, inflated with the parent's context.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_card, parent, false);

        return new ViewHolder(v);
    }




    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {


            // Any exception while binding, such as a null start time or an unparsable date, is
            // printed, and the later views of a recycled holder stay as they were.
            try {


                final Event event = EventsDataSet.get(position);



                viewHolder.eventName.setText(event.getName());

                Picasso.with(context).load(event.getImage()).into(viewHolder.eventImage);


                PrettyTime p = new PrettyTime();
                String date = event.getStart_time();
                // Only the text before the first space is parsed, as yyyy-MM-dd, so the time of
                // day is dropped. PrettyTime then measures from midnight at the start of that day
                // in the default time zone.
                String[] parts = date.split(" ");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date startDate = sdf.parse(parts[0]);

                viewHolder.DateTime.setText(p.format(startDate));



                context.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);


            } catch (Exception e) {

                e.printStackTrace();
            }

    }

    @Override
    public int getItemCount() {
        return EventsDataSet.size();

    }
    // View lookup cache
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView eventName, DateTime, eventId, userName;
        TextView numberOfInterest;
        ImageView eventImage, userImage;


        public ViewHolder(View view) {

            super(view);

            eventName = view.findViewById(R.id.event_card_event_name);
            DateTime = view.findViewById(R.id.event_card_date_time);
            eventId = view.findViewById(R.id.event_card_event_id);
            numberOfInterest = view.findViewById(R.id.event_card_number_of_interested);

            eventImage = view.findViewById(R.id.event_card_event_image);


            // Each holder fetches the same "event" file and replaces the adapter's shared editor.
            eventpreference = context.getSharedPreferences("event", Context.MODE_PRIVATE);
            eventEditor = eventpreference.edit();



            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("position", String.valueOf(context));

                    // The position is read at click time, so the event follows the row after the
                    // list changes.
                    event = EventsDataSet.get(getAdapterPosition());
                    // Seventeen fields are written under fixed keys, each replacing the previous
                    // click's value, so the file holds only the last tapped event.
                    eventEditor.putString("id", event.getId());
                    eventEditor.putString("name", event.getName());
                    eventEditor.putString("website", event.getWebsite());
                    eventEditor.putString("by_id", event.getBy_id());
                    eventEditor.putString("contact_email", event.getContact_email());
                    eventEditor.putString("contact_facebook", event.getContact_facebook());
                    eventEditor.putString("contact_phone", event.getContact_phone());
                    eventEditor.putString("location_lat", event.getLocation_lat());
                    eventEditor.putString("location_long", event.getLocation_long());
                    eventEditor.putString("start_time", event.getStart_time());
                    eventEditor.putString("end_time", event.getEnd_time());
                    eventEditor.putString("image", event.getImage());
                    eventEditor.putString("tags_ids", event.getTag_ids());
                    eventEditor.putString("description", event.getDescription());
                    eventEditor.putString("link", event.getLink());
                    eventEditor.putString("interested", event.getInterested() );
                    eventEditor.putString("interests", event.getInterests());

                    // commit writes synchronously and returns once the values are stored, so the
                    // file holds them before the activity starts.
                    eventEditor.commit();

                    // The intent has no extras; the chosen event goes only through the preferences
                    // written above.
                    Intent intent = new Intent(v.getContext(), EventDetailsActivity.class);
                    context.startActivity(intent);


                }
            });

        }

    }

}

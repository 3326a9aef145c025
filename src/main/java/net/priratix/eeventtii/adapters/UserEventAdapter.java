/*
 * Shows a list of events as cards and opens a detail screen when one is tapped. The list and
 * context given to the constructor feed every step. onCreateViewHolder inflates a card and builds
 * a ViewHolder. onBindViewHolder fills the card with the event's name, abbreviated interest count,
 * image and relative start date. The holder's click listener copies the tapped event's fields into
 * an Intent for EventDetailsActivity, and withSuffix does the count abbreviation as a static
 * helper. The list is read at bind and click time, so it must be set before the RecyclerView asks
 * for items.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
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

public class UserEventAdapter extends RecyclerView.Adapter<UserEventAdapter.ViewHolder> {

    private static final String TAG = "CustomAdapter";

    /**
     * Backing list, read by position in every callback; the adapter keeps the caller's reference,
     * so changes the caller makes appear once the adapter is notified.
     */
    private ArrayList<Event> EventsDataSet;
    /**
     * Last event tapped, overwritten by the click listener on each tap.
     */
    private Event event;
    /**
     * Used by Picasso to load images, by each holder to open preferences, and to start the details
     * activity.
     */
    private Context context;
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;


    public UserEventAdapter(ArrayList<Event> dataSet, Context context) {
        EventsDataSet = dataSet;
        this.context = context;
    }

    public UserEventAdapter() {

    }

    /**
     * Returns the event at adapter position i; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Event getEvent(int i) {
        return EventsDataSet.get(i);
    }

    @Override
    public UserEventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself; parent is passed
        // only so the card root's layout params are applied.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_event_card, parent, false);
        return new UserEventAdapter.ViewHolder(v);
    }

    /**
     * Invalid Base64 makes Base64.decode throw IllegalArgumentException, and bytes that are not a
     * known image format make decodeByteArray return null.
     */
    public Bitmap imageDecoder(String encodedImage) {
        byte[] imageAsBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All binding steps share one try, so the first failure, such as a non-numeric interest
        // count, skips the remaining steps for this row and is only printed.
        try {
            Event event = EventsDataSet.get(position);
            holder.eventName.setText(event.getName());
            // The interest count arrives as a string: "1500" parses to 1500 and is shown as "1.5
            // k".
            holder.numberOfInterest.setText(withSuffix(Integer.parseInt(event.getInterests())));
            // The placeholder drawable shows until the image has loaded.
            Picasso.with(context).load(event.getImage()).placeholder(R.drawable.event_dis).into(holder.eventImage);

            PrettyTime pt = new PrettyTime();
            String start_time = event.getStart_time();
            // When start_time holds a date, a space and a time, parts[0] is the date alone; with
            // no space, parts[0] is the whole string.
            String[] parts = start_time.split(" ");
            //Only the date part of the start time is parsed
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            Date date = dateFormat.parse(parts[0]);

            // The date parses as midnight in the device time zone, and PrettyTime renders it
            // relative to now, such as "3 days ago" or a future phrase for upcoming events.
            holder.DateTime.setText(pt.format(date));

            SharedPreferences userinfo = context.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return EventsDataSet.size();
    }

    /**
     * exp is the base-1000 order of magnitude: for 2500000, log(2500000)/log(1000) is about 2.13,
     * so exp is 2, the scaled value is 2.5 and the letter is charAt(1), giving "2.5 M". Counts
     * under 1000, negatives included, come back as plain digits. String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public static String withSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f %c",
                count / Math.pow(1000, exp),
                "kMGTPE".charAt(exp-1));
    }

    /**
     * Holds one card's views; as an inner class it reads the adapter's list and context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView eventName, DateTime, eventId, numberOfInterest;
        TextView userName;
        ImageView userImage;
        ImageView eventImage;

        public ViewHolder(View itemView) {
            super(itemView);
            eventName = itemView.findViewById(R.id.event_card_event_name);
            DateTime = itemView.findViewById(R.id.event_card_date_time);
            eventId = itemView.findViewById(R.id.event_card_event_id);
            numberOfInterest = itemView.findViewById(R.id.event_card_number_of_interested);
            eventImage = itemView.findViewById(R.id.event_card_event_image);
            // Each holder creation reopens the "event" preferences and replaces the adapter's
            // shared editor.
            eventpreference= context.getSharedPreferences("event", Context.MODE_PRIVATE);
            eventEditor = eventpreference.edit();
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("position", ""+context);
                    Intent intent = new Intent(v.getContext(), EventDetailsActivity.class);
                    // getAdapterPosition is read at click time, so the event matches the row's
                    // current position rather than the one it was bound at.
                    event = EventsDataSet.get(getAdapterPosition());
                    // Each field travels under its own key, and the receiving activity must read
                    // it back by that exact name.
                    intent.putExtra("id", event.getId());
                    intent.putExtra("name", event.getName());
                    intent.putExtra("website", event.getWebsite());
                    intent.putExtra("by_id", event.getBy_id());
                    intent.putExtra("contact_email", event.getContact_email());
                    intent.putExtra("contact_facebook", event.getContact_facebook());
                    intent.putExtra("contact_phone", event.getContact_phone());
                    intent.putExtra("location_lat", event.getLocation_lat());
                    intent.putExtra("location_long", event.getLocation_long());
                    intent.putExtra("start_time", event.getStart_time());
                    intent.putExtra("end_time", event.getEnd_time());
                    intent.putExtra("image", event.getImage());
                    intent.putExtra("tags_ids", event.getTag_ids());
                    intent.putExtra("description", event.getDescription());
                    intent.putExtra("link", event.getLink());
                    intent.putExtra("interested", event.getInterested());
                    intent.putExtra("interests", event.getInterests());
                    intent.putExtra("comments", event.getComments());
                    intent.putExtra("followed", event.getFollowed());
                    intent.putExtra("eventor_img", event.getEventor_image());
                    intent.putExtra("verified_account", event.getVerified_account());
                    intent.putExtra("attend", event.getAttend());
                    // Started from the adapter's context rather than from the clicked view's.
                    context.startActivity(intent);
                }
            });

        }

    }
}

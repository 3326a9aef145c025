/*
 * Lists events as event_card rows and opens the details screen for a tapped event. Each row shows
 * the event's name, its picture loaded by Picasso from the event's image field, and its start
 * time. It also shows the signed-in user's name and picture from the userCredentials preferences.
 * A tap copies the chosen event's fields into the event preferences before EventDetailsActivity is
 * started, so the data travels through preferences rather than through the intent.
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

import java.util.ArrayList;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.EventDetailsActivity;

public class MarkersAdapter extends RecyclerView.Adapter<MarkersAdapter.ViewHolder>{
    private static final String TAG = "CustomAdapter";
    /**
     * The list is held by reference, so changes to it appear only after the caller notifies the
     * adapter.
     */
    private ArrayList<Event> EventsDataSet;
    private Context context;
    /**
     * Reassigned in each ViewHolder constructor, so all clicks write through the editor of the
     * most recently created holder. Every such editor targets the same event preferences file.
     */
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;
    /**
     * Reused by every click to hold the event being saved. onBindViewHolder declares its own local
     * of the same name.
     */
    private Event event;


    public MarkersAdapter(ArrayList<Event> eventsDataSet,Context context) {
        EventsDataSet = eventsDataSet;
        this.context = context;
    }

    /**
     * Leaves the data set and context unset, so the methods that read them need the other
     * constructor.
     */
    public MarkersAdapter() {

    }


    public Event getEvent(int position){
        return EventsDataSet.get(position);
    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A string that Base64 cannot read throws IllegalArgumentException. Bytes that are not an
     * image make BitmapFactory return null.
     */
    public Bitmap imageDecoder(String image){
        byte[] imageAsBytes=Base64.decode(image,Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(imageAsBytes,0,imageAsBytes.length);
    }



    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        try {
            Event event = EventsDataSet.get(position);

            //Replace (contents of) the view with that element
            viewHolder.eventName.setText(event.getName());
            Picasso.with(context).load(event.getImage()).into(viewHolder.eventImage);

            viewHolder.DateTime.setText(event.getStart_time());

            // Every row shows the same user name and picture, taken from the stored credentials
            // rather than from the event. Without a stored name, the row shows User.
            SharedPreferences userPreference=context.getSharedPreferences("userCredentials",Context.MODE_PRIVATE);
            viewHolder.userName.setText(userPreference.getString("name","User"));
            try{
                viewHolder.userImage.setImageBitmap(imageDecoder(userPreference.getString("image","image")));
            }
            catch (Exception e){
                // If decoding fails, the row shows the bundled user drawable instead.
                viewHolder.userImage.setImageResource(R.drawable.user);
                e.printStackTrace();
            }

        } catch (Exception e) {
            // A failure anywhere in the row is only logged. Fields set before the failure stay,
            // and the rest keep what the recycled holder last showed.
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        return EventsDataSet.size();
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView eventName;
        TextView DateTime;
        TextView numberOfInterest;
        TextView eventId;
        TextView userName;
        ImageView eventImage;
        ImageView userImage;



        public ViewHolder(View view) {
            super(view);

            eventName = view.findViewById(R.id.event_card_event_name);
            userName = view.findViewById(R.id.maps_event_card_user_name);
            DateTime = view.findViewById(R.id.event_card_date_time);
            eventId = view.findViewById(R.id.event_card_event_id);
            numberOfInterest = view.findViewById(R.id.event_card_number_of_interested);
            eventImage = view.findViewById(R.id.event_card_event_image);
            eventpreference=context.getSharedPreferences("event",Context.MODE_PRIVATE);

            eventEditor=eventpreference.edit();
            // Define click listener for the ViewHolder's View.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("position", String.valueOf(context));
                    // No position while the row is removed or before the next layout.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position is read at click time, so the tapped event is correct even
                    // after rows were inserted or removed.
                    event=EventsDataSet.get(getAdapterPosition());

                    eventEditor.putString("id",event.getId());
                    eventEditor.putString("name",event.getName());
                    eventEditor.putString("website",event.getWebsite());
                    eventEditor.putString("by_id",event.getBy_id());
                    eventEditor.putString("contact_email",event.getContact_email());
                    eventEditor.putString("contact_facebook",event.getContact_facebook());
                    eventEditor.putString("contact_phone",event.getContact_phone());
                    eventEditor.putString("location_lat",event.getLocation_lat());
                    eventEditor.putString("location_long",event.getLocation_long());
                    eventEditor.putString("start_time",event.getStart_time());
                    eventEditor.putString("end_time",event.getEnd_time());
                    eventEditor.putString("image",event.getImage());
                    // The tag ids are stored under the key tags_ids, while the getter is named
                    // getTag_ids. Readers must use this key.
                    eventEditor.putString("tags_ids",event.getTag_ids());
                    eventEditor.putString("description",event.getDescription());
                    eventEditor.putString("link",event.getLink());
                    // commit writes synchronously, so every field is saved before the details
                    // screen is started.
                    eventEditor.commit();

                    Intent eventDetailsIntent = new Intent(v.getContext(), EventDetailsActivity.class);
                    context.startActivity(eventDetailsIntent);


                }

            });
        }

    }

}

/*
 * Feeds a RecyclerView with event cards from a list of Event objects, where a null entry in the
 * list becomes a spinning loading row instead of a card. getItemViewType picks the row kind from
 * the list entry, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a
 * card's texts, images, relative start time and unread-comment tint. Tapping a card reads the
 * row's position at click time and opens EventDetailsActivity with that event's fields as string
 * extras. The list is kept by reference, so the caller's edits, such as appending or removing the
 * null loading entry, show once the adapter is notified.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.interfaces.OnLoadMoreListener;
import net.priratix.eeventtii.pojos.Event;
import net.priratix.eeventtii.ui.EventDetailsActivity;

import org.json.JSONArray;
import org.ocpsoft.prettytime.PrettyTime;

public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CustomAdapter";
    /**
     * Shared with the caller and may hold null entries, each shown as a loading row; when it is
     * null, getItemCount reports zero rows.
     */
    private ArrayList<Event> EventsDataSet;
    private Context context;
    /**
     * Set by each card click to the tapped event just before the intent is built; it is shared by
     * all holders, so it only ever holds the last tapped event.
     */
    private Event event;



    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;

    private boolean isLoading;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public CustomAdapter() {

    }

    /**
     * The RecyclerView argument is not stored; only the list and the context are kept, and the
     * context is used to inflate layouts, load images and start the details activity.
     */
    public CustomAdapter(RecyclerView recyclerView, ArrayList<Event> EventsDataSet, Context context) {
        this.EventsDataSet = EventsDataSet;
        this.context=context;
    }
    /**
     * Returns the entry at pos, which is null at a loading row's position; an index outside the
     * list throws IndexOutOfBoundsException.
     */
    public Event getEvent(int pos){
        return EventsDataSet.get(pos);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cards inflate event_card_re and loading rows inflate item_loading, both with the
        // adapter's context rather than the parent's.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.event_card_re, parent, false);
            return new ViewHolder1(v);


        } else if (viewType == VIEW_TYPE_LOADING) {

            View v = LayoutInflater.from(context)
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }




            return null;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }


    @Override
    public int getItemViewType(int position) {
        // a null entry stands for the loading indicator
        return EventsDataSet.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only cards are filled here; a loading row only gets its progress bar set to
        // indeterminate further down.
        if (holder instanceof ViewHolder1) {

            ViewHolder1 viewHolder = (ViewHolder1) holder;


        // Every step for a card sits in one try block, so a null field, a non-numeric count, a
        // malformed by_id array or an unparsable start time stops binding at that step and prints
        // the stack trace. The views after that step keep whatever a recycled holder showed
        // before.
        try {

            final Event event = EventsDataSet.get(position);

            // Both branches set the visibility because holders are reused for other events, and a
            // badge left VISIBLE would otherwise stay on the next row. Only the text "true", in
            // any letter case, shows the badge.
            if ( event.getVerified_account().equalsIgnoreCase("true") ){
                viewHolder.verified.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.verified.setVisibility(View.GONE);
            }

            // Both branches load the same value through Picasso with a circle crop and the user2
            // placeholder. The text "false" only adds a white SRC_ATOP tint, and the other branch
            // clears that tint so a recycled holder does not carry it over.
            if (!event.getEventor_image().equalsIgnoreCase("false")) {
                viewHolder.eventor_img.clearColorFilter();
                Picasso.with(context).load(event.getEventor_image()).transform(new CircleTransformation()).placeholder(R.drawable.user2).into(viewHolder.eventor_img);
            } else {
                viewHolder.eventor_img.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                Picasso.with(context).load(event.getEventor_image()).transform(new CircleTransformation()).placeholder(R.drawable.user2).into(viewHolder.eventor_img);
            }

            Picasso.with(context).load(event.getImage()).placeholder(R.drawable.event_dis).into(viewHolder.eventImage);
            viewHolder.eventName.setText(event.getName());

            // by_id holds a JSON array as text, and its element at index 1 is shown as the user
            // name. An array with fewer than two entries throws JSONException, which is caught
            // below.
            JSONArray by_name_array = new JSONArray(event.getBy_id());
            String by_name = by_name_array.getString(1);
            viewHolder.userName.setText(by_name);
            // Counts arrive as strings and are shortened by withSuffix, so "1500" shows as "1.5
            // k". Non-numeric text throws NumberFormatException.
            viewHolder.numberOfInterest.setText(withSuffix(Integer.parseInt(event.getInterests())));
            viewHolder.numberOfComments.setText(withSuffix(Integer.parseInt(event.getComments())));

            // The server's 24-hour time in the device's default time zone. PrettyTime
            // then renders the gap to now, such as "3 days from now".
            if (event.getHappeining_now().equalsIgnoreCase("false")) {
                PrettyTime p = new PrettyTime();
                String date = event.getStart_time();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startDate = sdf.parse(date);

                viewHolder.DateTime.setText(p.format(startDate));
            }
            else {
                // Any value other than the text "false" shows the happening-now resource string in
                // place of a relative time.
                viewHolder.DateTime.setText(context.getResources().getString(R.string.happeining_now));
            }
            context.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

            // A positive unread count tints the comment icon and count with colorPressed. Zero or
            // less clears the tint and restores textPrimary, which a recycled holder needs.
            int unreadComments = Integer.parseInt(event.getUnread_comments());

            if ( unreadComments > 0) {

                viewHolder.comment_img.setColorFilter(context.getResources().getColor(R.color.colorPressed));

               viewHolder.numberOfComments.setTextColor(context.getResources().getColor(R.color.colorPressed));
            } else {
                viewHolder.comment_img.clearColorFilter();
                viewHolder.numberOfComments.setTextColor(context.getResources().getColor(R.color.textPrimary));
            }


        } catch (Exception e) {

            e.printStackTrace();

        }
        }
        else  if(holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }


    }

    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemCount() {
        // A null list, as left by the no-argument constructor, yields an empty list.
        if(EventsDataSet!=null){
            return EventsDataSet.size();

        }
        else{
            return 0;
        }

    }

    /**
     * Row for a null list entry; it holds only the progress bar from item_loading.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


    // View lookup cache
    public class ViewHolder1 extends RecyclerView.ViewHolder {

        TextView eventName, DateTime, eventId, userName;
        TextView numberOfInterest, numberOfComments;
        ImageView eventImage, verified,comment_img,eventor_img;
        LinearLayout comments,comments_bg;


        /**
         * Views are looked up once here, so binding does not search the layout for every row.
         */
        public ViewHolder1(View view) {

            super(view);


            eventName = view.findViewById(R.id.event_card_event_name);
            DateTime = view.findViewById(R.id.event_card_date_time);
            eventId = view.findViewById(R.id.event_card_event_id);
            userName = view.findViewById(R.id.event_card_by);
            numberOfInterest = view.findViewById(R.id.event_card_number_of_interested);
            numberOfComments = view.findViewById(R.id.event_card_comments_number);
            eventImage = view.findViewById(R.id.event_card_event_image);
            eventor_img = view.findViewById(R.id.eventor_img);
            verified = view.findViewById(R.id.verified);
            comment_img = view.findViewById(R.id.comment_img);
            comments = view.findViewById(R.id.comments);
            comments_bg = view.findViewById(R.id.comments_bg);


            // One listener is set per holder at creation, and it reads the position at click time,
            // so it follows the row after items are inserted or removed.
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    Log.d("position", String.valueOf(context));

                    final Intent intent = new Intent(v.getContext(), EventDetailsActivity.class);

                    // No position while the row is removed or before the next layout.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    event = EventsDataSet.get(getAdapterPosition());

                        // Keys are fixed strings, and each value is the getter's text unchanged;
                        // by_id goes in still as JSON text, and the tag ids go under "tags_ids".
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
                        intent.putExtra("interested", event.getInterested() );
                        intent.putExtra("interests", event.getInterests());
                        intent.putExtra("comments", event.getComments() );
                        intent.putExtra("followed", event.getFollowed() );
                        intent.putExtra("eventor_img", event.getEventor_image());
                        intent.putExtra("verified_account", event.getVerified_account());
                        intent.putExtra("attend", event.getAttend());


                        // Started from the adapter's context, not from the clicked view's.
                        context.startActivity(intent);


                }
            });

        }

    }


    /**
     * Below 1000 the plain number is returned, negatives included. Otherwise exp is the floor of
     * log base 1000: 1500 gives exp 1 and prints "1.5 k", while 2500000 gives exp 2 and prints
     * "2.5 M". The decimal separator follows the default locale.
     */
    public static String withSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f %c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

}

/*
 * Binds reply comments into rows, one map per reply, keyed by EventDetailsActivity's TAG
 * constants. Rows whose viewed flag is not "true" get a dark background and white text. The create
 * date is shown as relative time, and the author's image is loaded from a server path built from
 * the user id. CommentsAdapter builds one instance per parent comment, holding only that comment's
 * replies.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.priratix.eeventtii.AppConfig;
import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.ui.EventDetailsActivity;

import org.ocpsoft.prettytime.PrettyTime;

public class ChildCommentsAdapter extends RecyclerView.Adapter<ChildCommentsAdapter.HeViewHolder> {
    ArrayList<HashMap<String, String>> list = new ArrayList<>();
    Context context;


    public ChildCommentsAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public HeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_child_comment, parent, false);

        return new HeViewHolder(view);
    }

    public void onBindViewHolder(@NonNull final HeViewHolder holder, final int position) {

        try {

            // If TAG_VIEWED_BY is missing, equals throws NullPointerException. The catch below
            // handles it, so the row keeps its default colours. The other fields then still bind.
            if (!list.get(position).get(EventDetailsActivity.TAG_VIEWED_BY).equals("true")) {

                holder.row.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));

                holder.content.setTextColor(Color.WHITE);
                holder.name.setTextColor(Color.WHITE);
                holder.time.setTextColor(Color.WHITE);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.content.setText(list.get(position).get(EventDetailsActivity.TAG_COMMENT));
        // The stored date must match the pattern exactly. On ParseException the time label keeps
        // whatever text it had.
        PrettyTime p = new PrettyTime();

        String dt =  list.get(position).get(EventDetailsActivity.TAG_CREATE_DATE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(dt);
            holder.time.setText(p.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The image path is the base URL, then "userimages/", then the TAG_USER value, then
        // ".jpeg". A user id of 42 gives base + "userimages/42.jpeg".
        String url = AppConfig.URL + "userimages/" + list.get(position).get(EventDetailsActivity.TAG_USER) + ".jpeg";

        if (!url.isEmpty()) {
            Picasso.with(context).load(url).transform(new CircleTransformation()).placeholder(R.drawable.placeholder).into(holder.user_image);
        }

        holder.name.setText(list.get(position).get(EventDetailsActivity.TAG_USER_NAME));

    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Each position has its own view type, so a holder is never rebound to a different position.
     * That is why the highlight above is never reset to default colours.
     */
    public int getItemViewType(int position) {
        return position;
    }


    public class HeViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView name, time, content;
        public ImageView user_image;
        LinearLayout profile, read_more;

        public View row;


        public HeViewHolder(View itemView) {
            super(itemView);

            user_image = itemView.findViewById(R.id.image);
            profile = itemView.findViewById(R.id.profile);
            read_more = itemView.findViewById(R.id.read_more);
            content =  itemView.findViewById(R.id.content);
            time =  itemView.findViewById(R.id.time);
            name =  itemView.findViewById(R.id.name);
            row = itemView;

        }


    }
}

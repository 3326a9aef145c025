/*
 * Recycler adapter for top-level comments on an event. Each comment row is styled, given a
 * relative time and author image, and wired to open ReplyActivity with that comment's fields. Its
 * replies are then shown under it. A reply belongs to a comment when its parent id, parsed as an
 * integer, equals the comment's id. A nested RecyclerView and a new ChildCommentsAdapter are built
 * for those replies on every bind.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import net.priratix.eeventtii.ui.ReplyActivity;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.HeViewHolder> {
    ArrayList<HashMap<String, String>> list = new ArrayList<>();
    Context context;
    /**
     * Flat list of every reply for the event. setChildComments filters it per comment.
     */
    ArrayList<HashMap<String, String>> childList ;


    public CommentsAdapter(Context context, ArrayList<HashMap<String, String>> list,
                           ArrayList<HashMap<String, String>> childList) {
        this.context = context;
        this.list = list;
        this.childList = childList;
    }

    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment, parent, false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HeViewHolder holder, final int position) {

        // Unlike the child adapter, this has no try/catch. Every map must carry TAG_VIEWED_BY, or
        // binding throws NullPointerException.
        if (!list.get(position).get(EventDetailsActivity.TAG_VIEWED_BY).equals("true")) {

            holder.row.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));

            holder.content.setTextColor(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
            holder.time.setTextColor(Color.WHITE);
            holder.reply.setTextColor(Color.WHITE);
        }

        holder.content.setText(list.get(position).get(EventDetailsActivity.TAG_COMMENT));
        PrettyTime p = new PrettyTime();

        String dt =  list.get(position).get(EventDetailsActivity.TAG_CREATE_DATE);

        Log.e("Comments", " onBindViewHolder: "+dt);

        // If parsing fails, the time label keeps its previous text and the two log lines are the
        // only trace.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(dt);
            holder.time.setText(p.format(date));

            Log.e("Comments", " onBindViewHolder: "+p.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String url = AppConfig.URL + "userimages/" + list.get(position).get(EventDetailsActivity.TAG_USER) + ".jpeg";

        if (!url.isEmpty()) {
            Picasso.with(context).load(url).transform(new CircleTransformation()).placeholder(R.drawable.placeholder).into(holder.user_image);
        }

        holder.name.setText(list.get(position).get(EventDetailsActivity.TAG_USER_NAME));

        // The listener captures this bind's position. It sends the author id, name, text, date,
        // comment id and event id, so ReplyActivity gets everything it needs to show the parent
        // comment.
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ReplyActivity.class);
                i.putExtra(EventDetailsActivity.TAG_USER, list.get(position).get(EventDetailsActivity.TAG_USER));
                i.putExtra(EventDetailsActivity.TAG_USER_NAME, list.get(position).get(EventDetailsActivity.TAG_USER_NAME));
                i.putExtra(EventDetailsActivity.TAG_COMMENT, list.get(position).get(EventDetailsActivity.TAG_COMMENT));
                i.putExtra(EventDetailsActivity.TAG_CREATE_DATE, list.get(position).get(EventDetailsActivity.TAG_CREATE_DATE));
                i.putExtra(EventDetailsActivity.TAG_ID, list.get(position).get(EventDetailsActivity.TAG_ID));
                i.putExtra(EventDetailsActivity.TAG_EVENT, list.get(position).get(EventDetailsActivity.TAG_EVENT));
                context.startActivity(i);

            }
        });

        // Child rows are rebuilt every time this row binds, so changes to childList show up on the
        // next bind.
        setChildComments(holder, position);
    }

    /**
     * Scans all of childList for each bound row, so binding a screen of comments costs rows times
     * replies comparisons.
     */
    public void setChildComments(HeViewHolder holder, int position) {
        if (childList.size() > 0) {

            ArrayList<HashMap<String, String>> list_new = new ArrayList<>();

            // Collect the replies whose parent is this comment
            for (int i=0; i<childList.size(); i++) {
                // The comparison is numeric, so parent "07" matches comment id "7". A null or
                // non-numeric value on either side throws NumberFormatException and stops the
                // bind.
                if (Integer.parseInt(childList.get(i).get(EventDetailsActivity.TAG_PARENT_COMMENT)) == Integer.parseInt(list.get(position).get(EventDetailsActivity.TAG_ID))) {
                    list_new.add(childList.get(i));
                }
            }

            if (list_new.size() > 0) {

                LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
                    @Override
                    protected int getExtraLayoutSpace(RecyclerView.State state) {
                        // Asks the layout manager to lay out 300 extra pixels beyond the visible
                        // area, so reply rows outside the nested list's viewport are prepared
                        // ahead.
                        return 300;
                    }
                };

                holder.rv_childes.setLayoutManager(layoutManager);

                ChildCommentsAdapter adapter = new ChildCommentsAdapter(context, list_new);

                holder.rv_childes.setAdapter(adapter);

                // The nested list becomes visible only when at least one reply matched. In both
                // other branches it is set to GONE.
                holder.rv_childes.setVisibility(View.VISIBLE);
            }
            else {
                holder.rv_childes.setVisibility(View.GONE);
            }
        }
        else {
            holder.rv_childes.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returning the position gives each row a unique view type, so holders are never shared
     * between comments. The highlight colours and nested adapter therefore never carry over to
     * another comment.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class HeViewHolder extends RecyclerView.ViewHolder {

        public TextView name, time, content, reply;
        public ImageView image;
        public ImageView user_image;
        LinearLayout profile, read_more;
        RecyclerView rv_childes;

        public View row;


        public HeViewHolder(View itemView) {
            super(itemView);

            user_image = itemView.findViewById(R.id.image);
            profile = itemView.findViewById(R.id.profile);
            read_more = itemView.findViewById(R.id.read_more);
            content =  itemView.findViewById(R.id.content);
            time =  itemView.findViewById(R.id.time);
            name =  itemView.findViewById(R.id.name);
            reply =  itemView.findViewById(R.id.reply);
            rv_childes =  itemView.findViewById(R.id.rv_childes);
            // Hidden from creation, so a row shows no reply area until setChildComments finds
            // matches.
            rv_childes.setVisibility(View.GONE);
            row = itemView;

        }


    }
}

/*
 * Shows a list of string maps as cards, writing each map's "name" value into the title of an
 * event_card layout. The list is kept by reference, its size is the row count, and every row
 * shares one view type.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.priratix.eeventtii.R;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.HeViewHolder> {
    Context context;
    ArrayList<HashMap<String, String> > list;

    public EventAdapter(Context context, ArrayList<HashMap<String, String> > list){
        this.context=context;
        this.list=list;
    }

    public class HeViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public TextView time;
        public TextView name;
        public View row;


        /**
         * Only the title view is looked up, and the whole card is kept as row.
         */
        public HeViewHolder( View v) {
            super(v);
            title= v.findViewById(R.id.event_card_event_name);

            row=v;

        }
    }
    /**
     * Every row returns the same constant, so all holders come from one recycled pool, and
     * onCreateViewHolder ignores the type.
     */
    @Override
    public int getItemViewType(int position) {
        return 5;
    }

    @Override
    public EventAdapter.HeViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view;

        view = mInflater.inflate(R.layout.event_card, parent,
                false);


        return new HeViewHolder(view);

    }

    @Override
    public void onBindViewHolder(EventAdapter.HeViewHolder holder, int position) {
        // A map without a "name" key gives null, which leaves the title empty.
        holder.title.setText(list.get(position).get("name"));

    }


    @Override
    public int getItemCount() {
        return list.size();
    }



}

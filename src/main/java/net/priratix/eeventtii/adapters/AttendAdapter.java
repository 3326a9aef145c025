/*
 * Recycler adapter for attendee rows. It takes a list and a Utility at construction, but binding
 * reads neither. The row count is fixed and every row gets the same label.
 */
package net.priratix.eeventtii.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;

public class AttendAdapter extends RecyclerView.Adapter<AttendAdapter.HeViewHolder> {
    Activity context;
    ArrayList<HashMap<String, String>> list;
    Utility utility;

    public AttendAdapter(Activity context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
        utility = new Utility(context);
    }

    @Override
    public AttendAdapter.HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attend, parent, false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HeViewHolder holder, final int position) {

        holder.name.setText("Attender");

    }


    /**
     * Returns a constant 20, whatever size the list has.
     */
    @Override
    public int getItemCount() {
        return 20;
    }

    /**
     * There is a single view type, so any holder can be reused for any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    /**
     * Caches the row's name label and root view so that binding avoids repeated lookups.
     */
    public class HeViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public View row;


        public HeViewHolder(View itemView) {
            super(itemView);

            name =  itemView.findViewById(R.id.name);

            row = itemView;
        }

    }
}

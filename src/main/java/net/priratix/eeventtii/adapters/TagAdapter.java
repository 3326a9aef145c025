/*
 * Supplies a RecyclerView with a fixed five list_row rows. Binding leaves each row as the layout
 * inflated it, so every row shows the layout's default contents.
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

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.HeViewHolder> {
    Context context;
    ArrayList<HashMap<String, String>> list;


    public TagAdapter(Context context) {
        this.context = context;

    }

    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HeViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The count is fixed at five and does not depend on the list field.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 5, so all holders are interchangeable. The value only has to
        // be the same for every position.
        return 5;
    }


    public class HeViewHolder extends RecyclerView.ViewHolder {

        public View row;


        public TextView title;
        public TextView time;
        public TextView name;

        public HeViewHolder(View v) {
            super(v);


            title = v.findViewById(R.id.event_card_event_name);


            row = v;
        }


    }
}

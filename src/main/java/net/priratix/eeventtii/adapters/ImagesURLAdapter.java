/*
 * Shows a list of image URL strings in a RecyclerView, one item_image row per entry, with Picasso
 * fetching each image and setting it on the row.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.priratix.eeventtii.R;

public class ImagesURLAdapter extends RecyclerView.Adapter<ImagesURLAdapter.HeViewHolder> {
    Context context;
    ArrayList<String> list;


    public ImagesURLAdapter(Context context, ArrayList<String> list){
        this.context=context;
        this.list=list;

    }

    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image,parent,false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HeViewHolder holder, int position) {

        try {
            // Picasso loads in the background and ties the request to the ImageView, so a new load
            // on a recycled holder replaces its earlier one. Anything thrown while building the
            // request is only logged, and the view keeps what it showed before.
            Picasso.with(context).load(list.get(position)).into(holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has view type 0, so holders are interchangeable.
        return 0;
    }


    public class HeViewHolder extends RecyclerView.ViewHolder {

        public View row;


        public ImageView image;

        public HeViewHolder(View v) {
            super(v);


            image=v.findViewById(R.id.image);



            row = v;
        }


    }
}

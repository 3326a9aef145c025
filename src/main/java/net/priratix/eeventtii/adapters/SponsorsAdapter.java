/*
 * Shows sponsors as item_sponsor rows. Each row is built from one map whose name, des, phone, web
 * and image keys fill the row's text fields and picture. The image is a URL that Picasso loads,
 * showing the eeventti drawable until it arrives.
 */
package net.priratix.eeventtii.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.Utility;

public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.HeViewHolder> {
    Activity context;
    ArrayList<HashMap<String,String>> list;

    Utility utility;



    public SponsorsAdapter(Activity context, ArrayList<HashMap<String,String>> list){
        this.context=context;
        this.list=list;
        utility =new Utility(context);

    }

    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsor,parent,false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HeViewHolder holder, int position) {
        // A key missing from the map gives null, which TextView shows as empty text. A sponsor
        // without a phone or website simply leaves that line blank.
        holder.name.setText(list.get(position).get("name"));
        holder.des.setText(list.get(position).get("des"));
        holder.phone.setText(list.get(position).get("phone"));
        holder.web.setText(list.get(position).get("web"));


        try {
            // The placeholder also covers a recycled holder right away, so the previous sponsor's
            // picture does not linger while the new one downloads. A failure while building the
            // request is only logged.
            Picasso.with(context).load(list.get(position).get("image")).placeholder(R.drawable.eeventti).into(holder.image);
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
        // All rows share one view type, so any holder fits any row.
        return 0;
    }


    public class HeViewHolder extends RecyclerView.ViewHolder {

        public View row;


        public TextView name;
        public TextView des;
        public TextView phone;
        public TextView web;
        public ImageView image;


        public HeViewHolder(View v) {
            super(v);


            image=v.findViewById(R.id.image);
            name=v.findViewById(R.id.name);
            des=v.findViewById(R.id.des);
            phone=v.findViewById(R.id.phone);
            web=v.findViewById(R.id.web);




            row = v;
        }


    }
}

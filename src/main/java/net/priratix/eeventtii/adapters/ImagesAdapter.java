/*
 * Shows a list of content URIs as images in a RecyclerView, one item_image row per URI. Each bind
 * reads the bitmap through the content resolver, passes it to ImageHelper.getResizedBitmap with
 * 400, and sets the result on the row's ImageView.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.ImageHelper;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.HeViewHolder> {
    Context context;
    ArrayList<Uri> list;


    public ImagesAdapter(Context context,ArrayList<Uri> list){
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
            // The bitmap is read on the UI thread during every bind, so a row that scrolls back
            // into view is read again.
            Bitmap bitmap= MediaStore.Images.Media.getBitmap(context.getContentResolver(),list.get(position));
            bitmap=ImageHelper.getResizedBitmap(bitmap,400);

            holder.image.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the image keeps a recycled holder from still showing the bitmap of the row
            // it last displayed.
            holder.image.setImageDrawable(null);
        }



    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so any holder can be reused for any row.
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

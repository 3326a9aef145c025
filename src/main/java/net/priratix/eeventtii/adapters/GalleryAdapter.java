/*
 * Shows images whose URLs sit in a map keyed by row position as text, and opens ImageViewer with
 * the tapped image's URL.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.ui.general.ImageViewer;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.HeViewHolder>{

    Context context;
    /**
     * Keys must be "0" to "n-1" for n entries, since each row looks up its URL by its position.
     */
    HashMap<String,String> file_maps;

    public GalleryAdapter(Context context, HashMap<String,String> file_maps) {
        this.context = context;
        this.file_maps = file_maps;
    }

    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery, parent, false);

        return new HeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HeViewHolder holder, final int position) {

        // Row 2 looks up key "2"; a missing key leaves that row without a URL.
        Picasso.with(context).load(file_maps.get(position+"")).placeholder(R.drawable.img).into(holder.image);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ImageViewer.class);
                // The viewer receives the same URL under "image_url".
                i.putExtra("image_url", file_maps.get(position+""));
                context.startActivity(i);
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count is the number of entries, so keys "0" and "2" give two rows, 0 and 1, and the
        // image under "2" never shows.
        return file_maps.size();
    }

    /**
     * ViewCache used to speed up the rendering of the list items
     */
    public class HeViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public View row;


        public HeViewHolder(View v) {

            super(v);

            image = v.findViewById(R.id.image);

            // The whole item is the tap target.
            this.row = v;

        }

    }
}

/*
 * Pager adapter that shows one ad image per page. Each list map supplies the image address under
 * the "url" key. Each page inflates its own item layout, adds it to the pager's container, and
 * returns it as the page key. That is why isViewFromObject only has to compare by identity.
 */
package net.priratix.eeventtii.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import net.priratix.eeventtii.R;

public class AdsAdapter extends PagerAdapter {

    /**
     * Overwritten by every instantiateItem call, so it only refers to the most recently created
     * page.
     */
    ImageView img;
    LayoutInflater mLayoutInflater;
    ArrayList<HashMap<String, String>> list;
    Activity context;


    public AdsAdapter(final Activity context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View convertView = mLayoutInflater.inflate(R.layout.item_ads, container, false);

        img = convertView.findViewById(R.id.img);
        // Picasso shows the placeholder drawable until the image at the map's "url" value has
        // loaded.
        Picasso.with(context).load(list.get(position).get("url")).placeholder(R.drawable.background).into(img);

        container.addView(convertView);

        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects the item_ads root view to be a LinearLayout, since the inflated root is
        // the object instantiateItem returned.
        container.removeView((LinearLayout) object);
    }

}

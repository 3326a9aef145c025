/*
 * Shows tags as list_row rows with a check box and collects the tags the user ticks. A
 * per-position SparseBooleanArray decides what each check box shows on bind. A static selectedTags
 * list, reset by the data constructor, gathers the ticked Tag objects, and getSelectedTags exposes
 * it. Clicks update both together, so they stay in step only while the data set keeps its order.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.db.DataSource;
import net.priratix.eeventtii.pojos.Tag;

public class TagPickerAdapter extends RecyclerView.Adapter<TagPickerAdapter.ViewHolder>{
    private static final String TAG = "CustomAdapter";
    private ArrayList<Tag> TagDataSet;
    private Context context;
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;
    private Tag tag;
    /**
     * Keyed by adapter position, not by tag, so inserting or reordering tags would attach the
     * checks to different rows.
     */
    private SparseBooleanArray itemStateArray = new SparseBooleanArray();

    /**
     * Static, so one list is shared by every instance of this class. The last data constructor
     * called decides which list getSelectedTags returns.
     */
    static ArrayList<Tag> selectedTags=new ArrayList<>();



    public TagPickerAdapter(ArrayList<Tag> eventsDataSet, Context context) {
        TagDataSet = eventsDataSet;
        this.context = context;
        // Starting a fresh list drops the selections of any earlier picker whenever a new one is
        // built.
        selectedTags=new ArrayList<>();
    }

    public TagPickerAdapter() {

    }


    public Tag getEvent(int position){
        return TagDataSet.get(position);
    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new ViewHolder(view);
    }





    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        //Replace (contents of) the view with that element
        viewHolder.TagName.setText(TagDataSet.get(position).getName());
        // use this setChecked method to set the checked
        // property value for this item's check box based on
        // the new position. Return false by default
        if(!itemStateArray.get(position, false)){
            viewHolder.select.setChecked(false);
        }else{
            viewHolder.select.setChecked(true);

        }



        // The listener captures the position at bind time, and each rebind replaces it with a
        // fresh listener.
        viewHolder.select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int adapterPosition = position;
                // Clicks toggle the row. An unchecked position becomes checked and its tag is
                // added once; a checked one becomes unchecked and its tag is removed. For example,
                // two clicks on row 2 add and then remove TagDataSet[2], leaving selectedTags as
                // it was.
                if (!itemStateArray.get(adapterPosition, false)) {
                    viewHolder.select.setChecked(true);
                    // Put the current position in the SparseBooleanArray &
                    // set it's value to true to mark this item as checked
                    itemStateArray.put(adapterPosition, true);
                    tag=TagDataSet.get(position);
                    try{
                        // contains and remove compare using Tag.equals, so the same Tag object
                        // taken from the data set is always matched.
                        if(!selectedTags.contains(tag)){
                            selectedTags.add(tag);
                            viewHolder.select.setChecked(true);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                } else {
                    viewHolder.select.setChecked(false);
                    itemStateArray.put(adapterPosition, false);
                                        tag=TagDataSet.get(position);
                    try{
                        if(selectedTags.contains(tag)){
                            Log.d(TAG, "onClick: "+tag.getName());

                            viewHolder.select.setChecked(false);
                            selectedTags.remove(tag);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }

        });
  }

    @Override
    public int getItemCount() {
        return TagDataSet.size();
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView TagName;
        CheckBox select;
        Button save;
        View row;


    public ViewHolder(View v) {
        super(v);

        row=v;

        TagName=v.findViewById(R.id.list_item_text);
        select=v.findViewById(R.id.list_item_checkbox);

    }

    /**
     * A DataSource is built with the adapter's context each time a holder is created.
     */
    DataSource db=new DataSource(context);
    }

    public static ArrayList<Tag> getSelectedTags(){

        // Returns the shared list itself, so changes made by the caller or by later clicks show
        // through the same reference.
        return selectedTags;
    }
}

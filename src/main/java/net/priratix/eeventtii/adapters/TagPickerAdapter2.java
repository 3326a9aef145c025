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

import org.json.JSONArray;
import org.json.JSONException;

public class TagPickerAdapter2 extends RecyclerView.Adapter<TagPickerAdapter2.ViewHolder>{
    private static final String TAG = "CustomAdapter";
    private ArrayList<Tag> TagDataSet;
    private Context context;
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;
    private Tag tag;
    private SparseBooleanArray itemStateArray = new SparseBooleanArray();

    /**
     * This static list is separate from TagPickerAdapter's. Every instance of this class shares
     * it, and the newest constructor replaces it.
     */
    static ArrayList<Tag> selectedTags=new ArrayList<>();
    private String tags;



    public TagPickerAdapter2(ArrayList<Tag> eventsDataSet, Context context,String tags) {
        TagDataSet = eventsDataSet;
        this.context = context;
        this.tags=tags;
        // The constructor resets selectedTags, and every pre-checked tag joins it below, whether
        // or not its row is ever bound.
        selectedTags=new ArrayList<>();

        try{
            // tags must be JSON array text such as "[3,7]". Text that fails to parse leaves every
            // tag unchecked.
            JSONArray tagIds=new JSONArray(tags);



            // mark every tag whose id appears in the given JSON id list
            for(int i=0;i<eventsDataSet.size();i++){
                // A mismatch writes false and a match writes true and breaks, so the final entry
                // is true only when the id appears. Example: id 7 with [3,7] gives false, then
                // true. An empty array writes nothing, and get then defaults to false.
                tag=TagDataSet.get(i);
                for(int j=0;j<tagIds.length();j++){
                    // getInt also coerces numeric strings such as "7". Any other value throws
                    // JSONException, which ends both loops, so later tags stay unchecked.
                    if(tag.getId()==tagIds.getInt(j)) {
                        itemStateArray.put(i, true);
                        selectedTags.add(tag);
                        break;
                    }
                    else {
                        itemStateArray.put(i,false);

                    }
                }
            }





        }catch (JSONException e){
e.printStackTrace();
        }

    }

    /**
     * This constructor leaves TagDataSet null and does not reset selectedTags.
     */
    public TagPickerAdapter2() {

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
            tag=TagDataSet.get(position);
            // The guard stops rebinding the same row from adding the tag twice.
            if(!selectedTags.contains(tag)){
                selectedTags.add(tag);
            }
            viewHolder.select.setChecked(true);

        }



        viewHolder.select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This uses the position captured at bind time, which is valid while the list is
                // unchanged.
                int adapterPosition = position;
                // itemStateArray is the source of truth. The CheckBox has already toggled before
                // onClick, so setChecked re-asserts the stored state.
                if (!itemStateArray.get(adapterPosition, false)) {
                    viewHolder.select.setChecked(true);
                    // Put the current position in the SparseBooleanArray &
                    // set it's value to true to mark this item as checked
                    itemStateArray.put(adapterPosition, true);
                    tag=TagDataSet.get(position);
                    try{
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

    DataSource db=new DataSource(context);
    }

    /**
     * This returns the live list, not a copy.
     */
    public static ArrayList<Tag> getSelectedTags(){

        return selectedTags;
    }
}

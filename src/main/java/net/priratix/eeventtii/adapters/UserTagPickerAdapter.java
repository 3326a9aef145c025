/*
 * Shows all tags as checkable rows and keeps the user's picks in one static list that callers read
 * through getSelectedTags. The constructor clears that list and refills it from the JSON array of
 * tag ids saved under "tags" in the "userCredentials" preferences, so earlier picks start out
 * checked. onBindViewHolder sets each checkbox from the list. Tapping the row, the checkbox or the
 * name runs the same toggle, which adds or removes the tag and updates the box. Because the list
 * is static, every instance shares it and constructing any adapter resets it.
 */
package net.priratix.eeventtii.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class UserTagPickerAdapter extends RecyclerView.Adapter<UserTagPickerAdapter.ViewHolder> {

    private static final String TAG = "CustomAdapter";

    private ArrayList<Tag> TagDataSet;
    /**
     * Shared by every instance. getSelectedTags hands out this same list, so a caller sees later
     * toggles, and any change the caller makes alters the selection. Membership is tested with
     * Tag.equals.
     */
    static ArrayList<Tag> selectedTags = new ArrayList<>();
    private Tag tag;
    private Context context;
    /**
     * Holds the saved ids parsed by the constructor; nothing reads it afterwards.
     */
    JSONArray parser;
    SharedPreferences userCredentials;
    private SharedPreferences eventpreference;
    private SharedPreferences.Editor eventEditor;




    public UserTagPickerAdapter(ArrayList<Tag> dataSet, Context context) {
        TagDataSet = dataSet;
        this.context = context;
        // Cleared first so picks left by an earlier adapter are not mixed with the saved ids.
        selectedTags.clear();
        userCredentials = context.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);
        try {
            // Expects a JSON array of tag ids such as [3,7]. When the key is absent, "[]" means
            // nothing is preselected. If parsing fails, the catch below absorbs the failure.
            parser = new JSONArray(userCredentials.getString("tags", "[]"));
            // If saved ids are [3,7], the tags with ids 3 and 7 start out selected, whether or not
            // their rows are ever bound.
            for (int i = 0; i < parser.length(); i++) {
                int tag_id = parser.getInt(i);
                for (Tag ev : dataSet) {
                    // The contains check stops a tag from being added twice when the saved array
                    // repeats an id.
                    if (ev.getId() == tag_id && !selectedTags.contains(ev)) {
                        selectedTags.add(ev);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the shared selection without setting a data set or context; nothing here loads tags.
     */
    public UserTagPickerAdapter() {
        selectedTags.clear();
    }

    /**
     * Returns the tag at position i; an index outside the list throws IndexOutOfBoundsException.
     */
    public Tag getEvent(int i) {
        return TagDataSet.get(i);
    }

    @Override
    public UserTagPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new UserTagPickerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.TagName.setText(TagDataSet.get(position).getName());
        // The check follows the selection, so a holder recycled from another row shows this
        // row's own state.
        holder.select.setChecked(selectedTags.contains(TagDataSet.get(position)));
        Log.d("context", ""+context);
    }

    @Override
    public int getItemCount() {
        return TagDataSet.size();
    }

    /**
     * Static, so the picks can be read without an adapter reference; the list holds whatever the
     * constructor and the latest toggles left in it.
     */
    public static ArrayList<Tag> getSelectedTags() {
        return  selectedTags;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView TagName;
        CheckBox select;
        Button save;
        /**
         * Opened once per holder with the adapter's context.
         */
        DataSource db = new DataSource(context);
        public ViewHolder(View itemView) {
            super(itemView);
            TagName = itemView.findViewById(R.id.list_item_text);
            select = itemView.findViewById(R.id.list_item_checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // getAdapterPosition maps the holder to the row it shows now, and the tapped
                   // tag is stored in the adapter's shared field.
                   tag = TagDataSet.get(getAdapterPosition());
                   try{
                       // Toggle: a selected tag is removed and unchecked, and any other tag is
                       // added and checked, so repeated taps alternate.
                       if(selectedTags.contains(tag)){
                           Log.d(TAG, "onClick: "+tag.getName());
                           select.setChecked(false);
                           selectedTags.remove(tag);
                           Log.d(TAG, "selected tags "+selectedTags.size());
                       }else if(!selectedTags.contains(tag)){
                           selectedTags.add(tag);
                           select.setChecked(true);
                           Log.d(TAG, "selected tags "+selectedTags.size());
                       }

                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
            });

            // Same toggle as the row. A CheckBox flips itself before its listener runs, so
            // setChecked here sets the box to match the updated list and keeps the two in step.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tag = TagDataSet.get(getAdapterPosition());
                    try {
                        if(selectedTags.contains(tag)){
                            Log.d(TAG, "onClick: "+tag.getName());
                            select.setChecked(false);
                            selectedTags.remove(tag);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }else if(!selectedTags.contains(tag)){
                            selectedTags.add(tag);
                            select.setChecked(true);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // A third copy of the toggle, so a tap on the name alone acts like a tap on the row.
            TagName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tag = TagDataSet.get(getAdapterPosition());
                    try {
                        if(selectedTags.contains(tag)){
                            Log.d(TAG, "onClick: "+tag.getName());
                            select.setChecked(false);
                            selectedTags.remove(tag);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }else if(!selectedTags.contains(tag)){
                            selectedTags.add(tag);
                            select.setChecked(true);
                            Log.d(TAG, "selected tags "+selectedTags.size());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }



    }
}

/*
 * Lets the user pick tags from a list fetched in the background, then sends the chosen tag ids
 * with the stored user id in a second background request. The intent's boolean "flag" picks one of
 * two adapters for the whole screen. When it is true, TagPickerAdapter2 is used and is given the
 * "t" string. Otherwise TagPickerAdapter is used. getAllTags turns the first request's JSON
 * answer, held in result, into Tag objects. The save button maps the matching adapter class's
 * selection to ids through a static getter.
 */
package net.priratix.eeventtii.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.TagPickerAdapter;
import net.priratix.eeventtii.adapters.TagPickerAdapter2;
import net.priratix.eeventtii.db.DataSource;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.handlers.BackGroundProccessing;
import net.priratix.eeventtii.pojos.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectTags extends AppCompatActivity{
    /**
     * Request code handed to BackGroundProccessing for the tag list fetch; the save button passes
     * 11 instead.
     */
    private final int OPERATION_CODE = 5;
    /**
     * Raw answer of the tag request; stays null until onPostExecute runs, and getAllTags parses
     * it.
     */
    String result = null;
    RecyclerView TagsRecycler;
    TagPickerAdapter tagPickerAdapter;
    TagPickerAdapter2 tagPickerAdapter2;
    ArrayList<Tag> EventTags;
    Button save;
    ArrayList<Tag> selectedTags = new ArrayList<>();
    ArrayList<Integer> TagsIds = new ArrayList<>();
    DataSource db;
    Utility utility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tags);
        // Read once and captured by both the background callback and the click listener, so both
        // take the same adapter branch.
        final boolean flag=getIntent().getBooleanExtra("flag",false);
        TagsRecycler = findViewById(R.id.select_tags_recycler);
        TagsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The tag list loads in the background; the adapter is built when its answer arrives
        // (not once the screen is closing: the dialogs below need a live window).
        new BackGroundProccessing(SelectTags.this) {
            @Override
            protected void onPostExecute(String answer) {
                if (isFinishing())
                    return;
                result = answer;
if(flag){
    String s=getIntent().getStringExtra("t");
    tagPickerAdapter2 = new TagPickerAdapter2(getAllTags(),SelectTags.this,s);
    TagsRecycler.setAdapter(tagPickerAdapter2);


}else {
    db = new DataSource(SelectTags.this);
    // Only the non-flag path clears stored tags.
    db.deleteAllTags();
    tagPickerAdapter = new TagPickerAdapter(getAllTags(), SelectTags.this);
    TagsRecycler.setAdapter(tagPickerAdapter);
}
            }
        }.execute(OPERATION_CODE);
        utility =new Utility(this);

        save = findViewById(R.id.select_tags_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
if(flag){
    // With no tag selected the toast below is shown and nothing is stored or sent.
    if(getSelectedTagsIds2().size()>0){
        if (utility.isNetworkAvailable()) {
        Map<String,Object> jsonRequest = new HashMap<>();
        final SharedPreferences sharedPref = getSharedPreferences("userCredentials",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved before the request is sent and kept whatever its outcome; for ids 3 and 7 the
        // stored value is [3,7].
        editor.putString("tags",new Gson().toJson(getSelectedTagsIds2()));
        editor.apply();

        // Falls back to -1 when no id is stored under userCredentials, and the request is still
        // sent with it.
        jsonRequest.put("user_id",sharedPref.getInt("id",-1));
        // getSelectedTagsIds2 runs again here, so the request gets a fresh list with the same
        // content as the one saved above.
        jsonRequest.put("tags",getSelectedTagsIds2());
        Log.d("tags_json",new Gson().toJson(jsonRequest));
        try {
            // A new BackGroundProccessing is built for code 11, and this activity adds no handling
            // of its reply.
            new BackGroundProccessing(SelectTags.this).execute(11,jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }else {
        utility.generateAlertDialog(R.string.check_internet_connection).show();
    }

    }else {
        Toast.makeText(SelectTags.this,getResources().getString(R.string.choose_one_tag), Toast.LENGTH_SHORT).show();


    }
}else {
    // Mirrors the flag branch, reading the selection from TagPickerAdapter instead of
    // TagPickerAdapter2.
    if(getSelectedTagsIds().size()>0){
        if (utility.isNetworkAvailable()) {
            Map<String,Object> jsonRequest = new HashMap<>();
            final SharedPreferences sharedPref = getSharedPreferences("userCredentials",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("tags",new Gson().toJson(getSelectedTagsIds()));
            editor.apply();

            jsonRequest.put("user_id",sharedPref.getInt("id",-1));
            jsonRequest.put("tags",getSelectedTagsIds());
            Log.d("tags_json",new Gson().toJson(jsonRequest));
            try {
                new BackGroundProccessing(SelectTags.this).execute(11,jsonRequest);

            } catch (Exception e) {
           e.printStackTrace();
            }
        }else {
            utility.generateAlertDialog(R.string.check_internet_connection).show();
        }

    }else {
        Toast.makeText(SelectTags.this,getResources().getString(R.string.choose_one_tag), Toast.LENGTH_SHORT).show();


    }

}
            }
        });
    }


    public ArrayList<Tag> getAllTags() {
        EventTags = new ArrayList<>();
            try {
                // Reads the answer that onCreate's request left in result, so the list is fully
                // built before it reaches an adapter.
                JSONObject jo = new JSONObject(result);
                // Only 0 and 1 are handled; any other success value returns the empty list with no
                // dialog.
                switch (jo.getInt("success")) {

                    case 0:
                        // Builds its own Utility, as the catch below does.
                        new Utility(SelectTags.this).generateAlertDialog(R.string.something_went_wrong).show();
                        break;
                    case 1:
                        JSONArray ja = jo.getJSONArray("event");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject arr_jo = ja.getJSONObject(i);
                            Log.d("tagname",arr_jo.getString("name"));
                            // Every tag starts with its third argument false; for
                            // {"id":2,"name":"x"} this adds Tag(2,"x",false).
                            EventTags.add(
                                    new Tag(arr_jo.getInt("id"),
                                            arr_jo.getString("name"),false));

                        }
                        break;
                }

                } catch (Exception e) {
                // Any JSON failure, such as a null result or a missing key, lands here; the list
                // is returned as built so far, so a bad third entry still yields the first two
                // tags.
                e.printStackTrace();
                new Utility(SelectTags.this).generateAlertDialog(R.string.check_internet_connection).show();
        }


        return EventTags;

    }

    /**
     * Rebuilds both selectedTags and TagsIds on each call from TagPickerAdapter's static
     * selection; selected tags with ids 4 and 9 give [4, 9], and none gives an empty list.
     */
    public ArrayList<Integer> getSelectedTagsIds(){
        selectedTags = TagPickerAdapter.getSelectedTags();
        TagsIds = new ArrayList<>();
        for (int i=0;i<selectedTags.size();i++){
            TagsIds.add(selectedTags.get(i).getId());
        }

        return  TagsIds;
    }
    /**
     * Same mapping over TagPickerAdapter2's selection; both getters overwrite the same two fields.
     */
    public ArrayList<Integer> getSelectedTagsIds2(){
        selectedTags = TagPickerAdapter2.getSelectedTags();
        TagsIds = new ArrayList<>();
        for (int i=0;i<selectedTags.size();i++){
            TagsIds.add(selectedTags.get(i).getId());
        }

        return  TagsIds;
    }

}

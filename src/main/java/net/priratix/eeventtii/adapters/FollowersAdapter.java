/*
 * Lists users as rows with a photo, a name and a toggle button, and follows or unfollows each one
 * on the server. The button's look comes from the per-position flags in followed, which read false
 * until a task writes them. A click flips the look and starts a Follow or Unfollow task that posts
 * both ids as JSON behind one shared blocking dialog. When the server answers, the task sets the
 * flag on the UI thread, copies it into default preferences under "user" plus the row id, and
 * rebinds the row unless the answer was a success; an exception only rebinds it. Tapping the rest
 * of the row opens UserProfile.
 */
package net.priratix.eeventtii.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.ui.UserProfile;

import org.json.JSONObject;

/**
 * Each map in list must carry "id", "name" and "image"; the adapter holds the caller's list
 * itself, so later changes to it show only after the caller notifies the adapter.
 */
public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.HeViewHolder> {

    // each row's own state, by position; true shows Follow
    SparseBooleanArray followed = new SparseBooleanArray();

    /**
     * Held as an Activity, not a plain Context, because the tasks call runOnUiThread on it and the
     * row click starts UserProfile from it.
     */
    Activity context;

    ArrayList<HashMap<String,String>> list;

    /**
     * One dialog for the whole adapter, shared by every task; the user cannot cancel it, so it
     * stays up until a task dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * userCredentials supplies the current user's id under key "id"; sharedPreferences is the
     * default store where each row's flag is mirrored.
     */
    SharedPreferences userCredentials,sharedPreferences;
    /**
     * A single editor reused by every task; each write is followed by commit, which saves
     * synchronously on the UI thread.
     */
    SharedPreferences.Editor editor;

    /**
     * Source of the network check made before each request and of the server host put into each
     * URL.
     */
    Utility utility;

    /**
     * Builds the dialog and opens both preference stores once, so a click only has to create and
     * start a task.
     */
    public FollowersAdapter(Activity context, ArrayList<HashMap<String,String>> list) {
        this.context = context;
        this.list = list;

        mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);
        mDialog.setMessage(context.getResources().getString(R.string.loading));

        userCredentials = context.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();

        utility = new Utility(context);

    }

    /**
     * Every row uses item_follower; inflating with attachToRoot false leaves attaching the view to
     * RecyclerView.
     */
    @Override
    public HeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_follower, parent, false);

        return new HeViewHolder(view);
    }

    /**
     * Fills one row and wires its two click handlers; position is captured at bind time, so the
     * handlers, the tasks and the profile extras all use that index, and a rebind through
     * notifyItemChanged refreshes it.
     */
    @Override
    public void onBindViewHolder(final HeViewHolder holder, final int position) {

        holder.name.setText(list.get(position).get("name"));

        // A position never written reads false, so a new adapter shows Unfollow on every row; once
        // a task writes true, the next bind shows Follow.
        if (followed.get(position)) {
            holder.follow.setText(context.getResources().getString(R.string.follow));
            holder.follow.setBackgroundResource(R.drawable.send_button_bg_empty);
            holder.follow.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.follow.setText(context.getResources().getString(R.string.un_follow));
            holder.follow.setBackgroundResource(R.drawable.send_button_bg);
            holder.follow.setTextColor(Color.WHITE);
        }

        // Changes the button before any request is sent, so the row shows the intended result
        // while the task runs.
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the request works on the clicked row, not the last bound one
                if(followed.get(position)) {
                    // Follow was showing: switch to the Unfollow look now; followed itself is
                    // written only later by the task.
                    holder.follow.setText(context.getResources().getString(R.string.un_follow));
                    holder.follow.setBackgroundResource(R.drawable.send_button_bg);
                    holder.follow.setTextColor(Color.WHITE);


                    //follow
                    if(utility.isNetworkAvailable()){
                        // Without a connection no task starts and followed keeps its old value, so
                        // the flipped button stays until the row is rebound, which restores the
                        // old look.
                        new Follow().execute(position);
                    }
                }else{
                    // Unfollow was showing: switch to the Follow look and ask the server to drop
                    // the follow.
                    holder.follow.setText(context.getResources().getString(R.string.follow));
                    holder.follow.setBackgroundResource(R.drawable.send_button_bg_empty);
                    holder.follow.setTextColor(context.getResources().getColor(R.color.colorPrimary));


                    //unfollow
                    if(utility.isNetworkAvailable()){
                        new Unfollow().execute(position);
                    }
                }
            }
        });

        //view profile
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the user's profile with the row's id, name and image URL as string extras.
                Intent intent = new Intent(context, UserProfile.class);

                intent.putExtra("id",list.get(position).get("id"));
                intent.putExtra("name",list.get(position).get("name"));
                intent.putExtra("image",list.get(position).get("image"));
                // The flag travels as the text "true" or "false", so the profile screen has to
                // read it as a String, not a boolean.
                intent.putExtra("followed",followed.get(position) +"");

                context.startActivity(intent);

            }
        });


        //image
        try{
            // Shows a placeholder until the row's image URL loads; if the load call throws, the
            // error is printed and the image view is left as it was.
            Picasso.with(context).load(list.get(position).get("image")).transform(new CircleTransformation()).placeholder(R.drawable.user).into(holder.image);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * One layout for all rows, so a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Row count is the list size at the moment RecyclerView asks.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * ViewCache used to speed up the rendering of the list items
     */
    public class HeViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView name;
        public Button follow;
        /**
         * Root view of the item, used as the tap target that opens the profile.
         */
        public View row;


        public HeViewHolder(View v) {

            super(v);

            // These ids have to exist in item_follower; otherwise findViewById returns null and
            // binding the row fails.
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            follow = v.findViewById(R.id.follow);

            this.row = v;

        }

    }

    /**
     * Posts a follow request for one row and takes the row position as its only parameter. It
     * returns null and has no onPostExecute, so every UI change is posted to the Activity's thread
     * from doInBackground.
     */
    public class Follow extends AsyncTask<Object, Void, String>{

        Gson gson;
        Map<String,String> follow;
        URL url;
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String content = null;
        Request request;
        RequestBody body;
        Response response;
        /**
         * Value of the reply's "success" field; 1 means done, any other value is handled as
         * failure.
         */
        int success;

        public Follow(){
            gson = new Gson();
        }

        /**
         * Runs on a worker thread: shows the dialog, posts the ids, reads success from the reply,
         * then settles the row's flag and preference on the UI thread.
         */
        @Override
        protected String doInBackground(Object... params) {
            // execute(position) autoboxes the int, so params[0] must be an Integer; this cast sits
            // outside the try, so another type is not caught below.
            final int position = (Integer) params[0];
            // The dialog is a view, so it is shown through the Activity's UI thread rather than
            // from this worker thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });

            // Everything from building the URL to reading success is inside this try, so a bad
            // host, a network error or an unreadable reply all end in the catch below.
            try{

                //create url
                url = new URL("http://"+utility.getSERVER_IP()+"/eventor/add_following.php");

                //create json object
                follow = new HashMap<>();
                // The current user's id as text; with no stored id this sends "0".
                follow.put("user_id", userCredentials.getInt("id", 0) + "");
                // Id of the user shown in this row.
                follow.put("eventor_id", list.get(position).get("id"));

                // Gson turns the map into a JSON object, for example
                // {"user_id":"5","eventor_id":"12"}; key order follows the HashMap and may differ.
                body = RequestBody.create(JSON, gson.toJson(follow));
                request = new Request.Builder().url(url).post(body).build();
                // Blocking call, allowed because this is a worker thread; an HTTP error status
                // does not throw, so its body is still parsed next.
                response = client.newCall(request).execute();

                // Reads the whole reply as text; an OkHttp body can be read only once.
                content = response.body().string();

                Log.e("EventDetailsActivity", " doInBackground: " + content);

                // Throws into the catch if the reply is not a JSON object or has no integer
                // "success".
                success = new JSONObject(content).getInt("success");

                // Only 1 counts as success; 0 and any other number take the failure branch.
                switch (success){
                    case 1:
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                // false keeps the Unfollow look the click already set, so no
                                // rebind is needed.
                                followed.put(position, false);
                                // Mirrors the flag under "user" plus the row id, e.g. id "12"
                                // gives key "user12".
                                try{
                                    //save follow preference
                                    editor.putBoolean("user"+list.get(position).get("id"),false);
                                    editor.commit();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                        break;
                    case 0:
                    default:
                        mDialog.dismiss();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                                // Puts the flag back to true and stores it, so the rebind below
                                // shows Follow again.
                                try{
                                    //save follow preference
                                    followed.put(position, true);
                                    editor.putBoolean("user"+list.get(position).get("id"),true);
                                    editor.commit();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // the button shows the row's state again
                                notifyItemChanged(position);
                            }
                        });
                        break;
                }

            }catch (Exception e){
                // Here followed and the preferences are untouched; rebinding redraws the row from
                // the old flag and undoes the click's change.
                e.printStackTrace();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        Toast.makeText(context, context.getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                        notifyItemChanged(position);
                    }
                });
            }

            return null;
        }
    }

    /**
     * Same flow as Follow against unfollow.php: success writes true, which keeps the Follow look,
     * and failure writes false.
     */
    public class Unfollow extends AsyncTask<Object, Void, String>{

        Gson gson;
        Map<String,String> follow;
        URL url;
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String content = null;
        Request request;
        RequestBody body;
        Response response;
        int success;

        public Unfollow(){
            gson = new Gson();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Same Integer requirement as in Follow; the cast is outside the try.
            final int position = (Integer) params[0];
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });

            // Same body as a follow request, sent to a different endpoint on the same host.
            try{

                //create url
                url = new URL("http://"+utility.getSERVER_IP()+"/eventor/unfollow.php");

                //create json object
                follow = new HashMap<>();
                follow.put("user_id", userCredentials.getInt("id", 0) + "");
                follow.put("eventor_id", list.get(position).get("id"));

                body = RequestBody.create(JSON, gson.toJson(follow));
                request = new Request.Builder().url(url).post(body).build();
                response = client.newCall(request).execute();

                content = response.body().string();

                Log.e("EventDetailsActivity", " doInBackground: " + content);

                // A reply that is not JSON, or lacks success, goes to the catch.
                success = new JSONObject(content).getInt("success");

                switch (success){
                    case 1:
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                // true keeps the Follow look the click set; the preference key is
                                // again "user" plus the row id.
                                followed.put(position, true);
                                try{
                                    //save follow preference
                                    editor.putBoolean("user"+list.get(position).get("id"),true);
                                    editor.commit();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                        break;
                    case 0:
                    default:
                        mDialog.dismiss();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                                // Restores false and stores it, so the rebind shows Unfollow
                                // again.
                                try{
                                    //save follow preference
                                    followed.put(position, false);
                                    editor.putBoolean("user"+list.get(position).get("id"),false);
                                    editor.commit();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // the button shows the row's state again
                                notifyItemChanged(position);
                            }
                        });
                        break;
                }

            }catch (Exception e){
                // Flag and preference stay as they were; the rebind undoes the optimistic change.
                e.printStackTrace();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        Toast.makeText(context, context.getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                        notifyItemChanged(position);
                    }
                });
            }

            return null;
        }
    }

}

/*
 * Shows one comment passed in through intent extras, lists the replies to it, and lets the user
 * post a new reply. onCreate fills the header from the extras and, with a network, starts
 * GetComments. That task posts the user and event ids, flattens every comment's child_ids array
 * into the shared childList, and then calls setChildComments on the UI thread. setChildComments
 * keeps only entries whose parent id matches this comment's id. AddComment posts the typed text
 * with this comment as parent and, on success, resets childList and runs GetComments again so the
 * new reply appears.
 */
package net.priratix.eeventtii.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.priratix.eeventtii.AppConfig;
import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.ChildCommentsAdapter;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ReplyActivity extends AppCompatActivity {
    LinearLayout profile;
    LinearLayout read_more;
    public TextView content;
    public TextView name;
    public TextView time;
    public ImageView user_image;
    public TextView reply;

    //child comments
    ProgressBar progress_comments;
    RecyclerView rv_childes;
    /**
     * Filled by GetComments with replies from every comment of the event, not only this one;
     * setChildComments does the filtering. A new list is assigned before each fetch because
     * GetComments only appends.
     */
    ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String, String>>();
    EditText et_comment;
    Button comment_btn;
    /**
     * Shown at the start of AddComment and dismissed in its code 0 branch, its code 1 branch and
     * its exception branch.
     */
    ProgressDialog mDialog;

    Utility utility;

    SharedPreferences userCredentials;

    /**
     * String form of this comment's id. setChildComments parses it as an int and compares it with
     * each reply's parent id.
     */
    String id;
    /**
     * Event id from the intent. GetComments sends it as an int, so a non-numeric value sends that
     * task to its catch block.
     */
    String event;
    String user;
    String username;
    String comment;
    String create_date;

    /**
     * Keys used both to read the server's comment JSON and to name the fields in each childList
     * map.
     */
    public static String TAG_ID = "id";
    public static String TAG_COMMENT = "comment";
    public static String TAG_PARENT_COMMENT = "parent_comment_id";
    public static String TAG_USER = "user_id";
    public static String TAG_EVENT = "event_id";
    public static String TAG_USER_NAME = "user_name";
    public static String TAG_CREATE_DATE = "create_date";
    public static String TAG_VIEWED_BY = "viewed_by_eventor";
    public static String TAG_CHILD_COMMENTS = "child_ids";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);

        user_image = findViewById(R.id.image);
        profile = findViewById(R.id.profile);
        read_more = findViewById(R.id.read_more);
        content = findViewById(R.id.content);
        time = findViewById(R.id.time);
        name = findViewById(R.id.name);

        progress_comments = findViewById(R.id.progress_comments);
        rv_childes = findViewById(R.id.rv_childes);
        et_comment = findViewById(R.id.et_comment);
        comment_btn = findViewById(R.id.comment_btn);

        progress_comments.setVisibility(View.VISIBLE);
        rv_childes.setVisibility(View.GONE);

        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        utility = new Utility(ReplyActivity.this);

        Intent myIntent = getIntent();
        // The extras are read with EventDetailsActivity's keys, so the sending intent must use
        // those same key names.
        comment = myIntent.getStringExtra(EventDetailsActivity.TAG_COMMENT);
        event = myIntent.getStringExtra(EventDetailsActivity.TAG_EVENT);
        id = myIntent.getStringExtra(EventDetailsActivity.TAG_ID);
        user = myIntent.getStringExtra(EventDetailsActivity.TAG_USER);
        username = myIntent.getStringExtra(EventDetailsActivity.TAG_USER_NAME);
        create_date=myIntent.getStringExtra(EventDetailsActivity.TAG_CREATE_DATE);

        content.setText(comment);
        name.setText(username);

        // The avatar URL is built from the commenter's user id; for example, user "5" gives
        // AppConfig.URL + "userimages/5.jpeg". Picasso shows the placeholder while the image
        // loads.
        String url = AppConfig.URL + "userimages/" + user + ".jpeg";

        if (!url.isEmpty()) {
            Picasso.with(ReplyActivity.this).
                    load(url).
                    transform(new CircleTransformation())
                    .placeholder(R.drawable.placeholder)
                    .into(user_image);
        }
        PrettyTime prettyTime = new PrettyTime();
        Date convertedDate;
        try {
            // The date must match yyyy-MM-dd HH:mm:ss; PrettyTime then renders it as a relative
            // phrase. A malformed date is logged, and the time view keeps its layout text.
            convertedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(create_date);
            time.setText(prettyTime.format(convertedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        mDialog = new ProgressDialog(ReplyActivity.this);
        mDialog.setMessage("Adding ...");

        // A tap posts only when the network is up and the field has text. An empty field gets an
        // inline "Empty" error, and with no network the tap does nothing.
        comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (utility.isNetworkAvailable()) {
                    if (!et_comment.getText().toString().isEmpty()) {
                        new AddComment().execute();
                    } else {
                        et_comment.setError("Empty");
                    }
                }
            }
        });

        // Loads the replies at start. Without a network no task runs, and the progress bar made
        // visible above stays shown.
        if (utility.isNetworkAvailable()) {
            childList = new ArrayList<HashMap<String, String>>();
            new GetComments().execute();
        }

    }

    /**
     * Filters childList down to replies whose parent_comment_id equals this comment's id; for
     * example, with id "12", entries with parents 12, 9 and 12 leave two rows. Each call builds a
     * fresh layout manager and adapter. The progress bar is hidden in every branch, and the list
     * is shown only when at least one reply matches.
     */
    public void setChildComments() {

        if (childList.size() > 0) {

            final ArrayList<HashMap<String, String>> mList = new ArrayList<>();

            for(int i=0;i<childList.size();i++){
                // Both sides are compared as ints, so the strings "12" and "012" count as the same
                // parent.
                if(Integer.parseInt(childList.get(i).get(EventDetailsActivity.TAG_PARENT_COMMENT)) == Integer.parseInt(id)){
                    mList.add(childList.get(i));
                }
            }

            if (mList.size() > 0) {

                final LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                    @Override
                    protected int getExtraLayoutSpace(RecyclerView.State state) {
                        // Lays out 300 extra pixels beyond the visible area, so rows just off
                        // screen are prepared before scrolling reaches them.
                        return 300;
                    }
                };

                rv_childes.setLayoutManager(layoutManager);

                final ChildCommentsAdapter adapter = new ChildCommentsAdapter(this, mList);
                rv_childes.setAdapter(adapter);

                rv_childes.setVisibility(View.VISIBLE);
                progress_comments.setVisibility(View.GONE);
            } else {
                rv_childes.setVisibility(View.GONE);
                progress_comments.setVisibility(View.GONE);
            }
        } else {
            rv_childes.setVisibility(View.GONE);
            progress_comments.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the typed reply and reacts to the server's reply code. The dialog is shown through
     * runOnUiThread because doInBackground runs off the main thread and cannot touch views
     * directly.
     */
    public class AddComment extends AsyncTask<Object, Void, String> {
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        URL url;
        RequestBody body;
        Request request;
        Response response;
        String content = null;

        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... arg0) {
            ReplyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();

                }
            });
            try {

                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/add_comment_to_event.php");

                Map<String, String> data = new HashMap<String, String>();
                // Every value in this map is a string, so Gson writes a body such as
                // {"user_id":"42","event_id":"3","parent_comment_id":"12","comment":"hi"};
                // GetComments, by contrast, sends numbers.
                data.put("user_id", "" + userCredentials.getInt("id", 0));
                data.put("event_id", event);
                data.put("parent_comment_id", id);
                data.put("comment", et_comment.getText().toString());

                String jsonData = gson.toJson(data);
                body = RequestBody.create(JSON, jsonData);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                response = client.newCall(request).execute();
                content = response.body().string();
                Log.e("EventDetailsActivity", " doInBackground: " + content);
                JSONObject json = new JSONObject(content);
                success = json.getInt("success");
                // Code 1 clears the input field, shows a toast and reloads the replies. Code 0
                // only dismisses the dialog and redraws the list from the current childList.
                switch (success) {
                    case 1:

                        ReplyActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                et_comment.setText("");
                                Toast.makeText(ReplyActivity.this, "Successful", Toast.LENGTH_SHORT).show();

                                if (utility.isNetworkAvailable()) {
                                    // A new list must be assigned before the refetch, because
                                    // GetComments appends to childList and would otherwise add
                                    // every reply a second time.
                                    childList = new ArrayList<HashMap<String, String>>();
                                    // Puts the progress bar back while the reload runs;
                                    // setChildComments hides it again when GetComments finishes.
                                    progress_comments.setVisibility(View.VISIBLE);
                                    rv_childes.setVisibility(View.GONE);
                                    new GetComments().execute();
                                }
                            }
                        });
                        break;
                    case 0:

                        ReplyActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                setChildComments();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // On any failure the dialog is dismissed and the list is redrawn from what
                // childList already holds, so the earlier replies stay visible.
                e.printStackTrace();
                ReplyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        setChildComments();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Fetches all comments of the event and appends every nested reply to childList. Filtering to
     * this comment happens later, in setChildComments.
     */
    public class GetComments extends AsyncTask<Object, Void, String> {
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        URL url;
        RequestBody body;
        Request request;
        Response response;
        String content = null;

        int success;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(Object... arg0) {
            try {

                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_comments_by_event.php");
                Map<String, Object> data = new HashMap<String, Object>();
                // The user id is sent as a number, 0 when none is stored.
                data.put("user_id", userCredentials.getInt("id", 0));
                // event_id is sent as a number, so a non-numeric event extra throws here and falls
                // through to the catch block below.
                data.put("event_id", Integer.parseInt(event));
                String jsonData = gson.toJson(data);
                body = RequestBody.create(JSON, jsonData);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                response = client.newCall(request).execute();
                content = response.body().string();
                Log.e("EventDetailsActivity", " doInBackground: " + content);
                JSONObject json = new JSONObject(content);
                success = json.getInt("success");
                switch (success) {
                    case 1:
                        // "comments" is an object whose values each hold a child_ids array. The
                        // keys are used only to look up those values.
                        JSONObject response = json.getJSONObject("comments");

                        HashMap<String, String> event_comments;
                        Iterator<?> keys = response.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();

                            // The per-key try means a malformed comment skips only its own
                            // remaining replies, while the other comments are still read.
                            try {
                                JSONObject child_object = (JSONObject) response.get(key);

                                JSONArray jsonArray = child_object.getJSONArray(TAG_CHILD_COMMENTS);

                                Log.e("Event", " doInBackground: child_ids " + jsonArray.length());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    event_comments = new HashMap<String, String>();
                                    event_comments.put(TAG_ID, "" + object.getInt(TAG_ID));
                                    event_comments.put(TAG_COMMENT, object.getString(TAG_COMMENT));
                                    // Parent, user and event ids each arrive as arrays, and
                                    // element 0 is taken as the id. Element 1 of the user array is
                                    // the display name; for example, "user_id":[5,"name"] gives
                                    // user_id "5" and user_name "name".
                                    event_comments.put(TAG_PARENT_COMMENT, "" + object.getJSONArray(TAG_PARENT_COMMENT).get(0));
                                    event_comments.put(TAG_USER, "" + object.getJSONArray(TAG_USER).get(0));
                                    event_comments.put(TAG_EVENT, "" + object.getJSONArray(TAG_EVENT).get(0));
                                    event_comments.put(TAG_USER_NAME, "" + object.getJSONArray(TAG_USER).get(1));
                                    event_comments.put(TAG_CREATE_DATE, "" + object.getString(TAG_CREATE_DATE));

                                    // A reply without viewed_by_eventor is stored as viewed,
                                    // "true".
                                    if (object.has(TAG_VIEWED_BY))
                                        event_comments.put(TAG_VIEWED_BY, "" + object.getBoolean(TAG_VIEWED_BY));
                                    else
                                        event_comments.put(TAG_VIEWED_BY, "true");
                                    childList.add(event_comments);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs setChildComments only after every key has been read, so the list is
                        // drawn once per fetch.
                        ReplyActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setChildComments();
                            }
                        });
                        break;
                    // Code 0 adds nothing to the freshly reset list, so setChildComments hides the
                    // progress bar and shows no replies.
                    case 0:

                        ReplyActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setChildComments();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // A network or parse failure still ends in setChildComments, so the progress bar
                // is always hidden even when nothing loaded.
                e.printStackTrace();
                ReplyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChildComments();
                    }
                });
            }
            return null;
        }
    }
}

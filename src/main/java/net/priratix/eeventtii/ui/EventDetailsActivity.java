/*
 * Shows one event's details and its comment thread, and lets the user post a top-level comment.
 * onCreate reads the event fields, fills the views and hides empty optional rows. It also wires
 * the owner, gallery, attenders and comment buttons. On every onResume, GetComments fetches the
 * thread in the background, then on the UI thread replaces list and childList and calls
 * setComments. AddComment posts the text and, on success, starts GetComments again, so the new
 * comment appears without leaving the screen.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.CommentsAdapter;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.ui.general.Gallery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one event and its comments. The event comes from the extras when the event lists open
 * it, else from the "event" preferences that the map and the interests list write first.
 */
public class EventDetailsActivity extends AppCompatActivity {

    /**
     * These keys are used twice: toMap reads them from the server's JSON, and they are the keys of
     * the maps handed to CommentsAdapter.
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

    ImageView event_image, owner_image;
    TextView event_name, owner_name, start_time_tv, end_time_tv, interests_tv, description_tv;
    TextView website_tv, link_tv, email_tv, phone_tv, facebook_tv;
    Button gallery_btn, attenders_btn;

    ProgressBar progress_comments;
    RecyclerView rv_comments;
    EditText et_comment;
    Button comment_btn;
    ProgressDialog mDialog;

    /**
     * list holds the top-level comments; childList holds every reply from every parent in one flat
     * list. Both are only reassigned on the UI thread, inside GetComments.
     */
    ArrayList<HashMap<String, String>> list;
    ArrayList<HashMap<String, String>> childList;

    Utility utility;
    SharedPreferences userCredentials;

    String id, name, website, by_id, contact_email, contact_facebook, contact_phone;
    /**
     * followed and eventor_img are set only on the extras path; on the preferences path they stay
     * null.
     */
    String start_time, end_time, image, description, link, interests, followed, eventor_img;
    String owner_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        event_image = findViewById(R.id.event_image);
        event_name = findViewById(R.id.event_name);
        owner_image = findViewById(R.id.owner_image);
        owner_name = findViewById(R.id.owner_name);
        start_time_tv = findViewById(R.id.start_time);
        end_time_tv = findViewById(R.id.end_time);
        interests_tv = findViewById(R.id.interests);
        description_tv = findViewById(R.id.description);
        website_tv = findViewById(R.id.website);
        link_tv = findViewById(R.id.link);
        email_tv = findViewById(R.id.contact_email);
        phone_tv = findViewById(R.id.contact_phone);
        facebook_tv = findViewById(R.id.contact_facebook);
        gallery_btn = findViewById(R.id.gallery_btn);
        attenders_btn = findViewById(R.id.attenders_btn);

        progress_comments = findViewById(R.id.progress_comments);
        rv_comments = findViewById(R.id.rv_comments);
        et_comment = findViewById(R.id.et_comment);
        comment_btn = findViewById(R.id.comment_btn);

        rv_comments.setLayoutManager(new LinearLayoutManager(this));
        rv_comments.setNestedScrollingEnabled(false);

        utility = new Utility(EventDetailsActivity.this);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        mDialog = new ProgressDialog(EventDetailsActivity.this);
        mDialog.setMessage(getResources().getString(R.string.loading));

        Intent intent = getIntent();
        // A non-null "id" extra chooses the extras as the source; otherwise every field comes from
        // the "event" preferences, with null for any missing key.
        if (intent.getStringExtra("id") != null) {
            // CustomAdapter and UserEventAdapter
            id = intent.getStringExtra("id");
            name = intent.getStringExtra("name");
            website = intent.getStringExtra("website");
            by_id = intent.getStringExtra("by_id");
            contact_email = intent.getStringExtra("contact_email");
            contact_facebook = intent.getStringExtra("contact_facebook");
            contact_phone = intent.getStringExtra("contact_phone");
            start_time = intent.getStringExtra("start_time");
            end_time = intent.getStringExtra("end_time");
            image = intent.getStringExtra("image");
            description = intent.getStringExtra("description");
            link = intent.getStringExtra("link");
            interests = intent.getStringExtra("interests");
            followed = intent.getStringExtra("followed");
            eventor_img = intent.getStringExtra("eventor_img");
        } else {
            // MapQ, EventsOfInterest and MarkersAdapter
            SharedPreferences event = getSharedPreferences("event", MODE_PRIVATE);
            id = event.getString("id", null);
            name = event.getString("name", null);
            website = event.getString("website", null);
            by_id = event.getString("by_id", null);
            contact_email = event.getString("contact_email", null);
            contact_facebook = event.getString("contact_facebook", null);
            contact_phone = event.getString("contact_phone", null);
            start_time = event.getString("start_time", null);
            end_time = event.getString("end_time", null);
            image = event.getString("image", null);
            description = event.getString("description", null);
            link = event.getString("link", null);
            interests = event.getString("interests", null);
        }

        event_name.setText(name);
        description_tv.setText(description);
        start_time_tv.setText(getResources().getString(R.string.details_starts, start_time));
        end_time_tv.setText(getResources().getString(R.string.details_ends, end_time));

        // Picasso shows the placeholder while the image loads; with no image URL the view keeps
        // its layout default.
        if (image != null && !image.isEmpty()) {
            Picasso.with(this).load(image).placeholder(R.drawable.event_dis).into(event_image);
        }

        // Example: by_id ["12","Ann"] gives owner_id "12" and owner name "Ann". Any failure here
        // is only logged, leaving owner_id null and the name view unchanged.
        try {
            // by_id holds [owner id, owner name]
            JSONArray by = new JSONArray(by_id);
            owner_id = by.getString(0);
            owner_name.setText(by.getString(1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The image is skipped when eventor_img is null or is the text "false" in any letter case.
        if (eventor_img != null && !eventor_img.equalsIgnoreCase("false")) {
            Picasso.with(this).load(eventor_img).transform(new CircleTransformation()).placeholder(R.drawable.user).into(owner_image);
        }

        // Each optional row is shown with its formatted label only when its value is non-empty,
        // and removed from the layout otherwise.
        showWhenGiven(interests_tv, R.string.details_interests, interests);
        showWhenGiven(website_tv, R.string.details_website, website);
        showWhenGiven(link_tv, R.string.details_link, link);
        showWhenGiven(email_tv, R.string.details_email, contact_email);
        showWhenGiven(phone_tv, R.string.details_phone, contact_phone);
        showWhenGiven(facebook_tv, R.string.details_facebook, contact_facebook);

        // One listener serves both the owner name and the owner picture. It passes owner_id, the
        // displayed name and eventor_img to UserProfile.
        View.OnClickListener openOwner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EventDetailsActivity.this, UserProfile.class);
                i.putExtra("id", owner_id);
                i.putExtra("name", owner_name.getText().toString());
                i.putExtra("image", eventor_img);
                // UserProfile offers Follow when "followed" is "true", i.e. when the user does
                // not follow the owner yet
                i.putExtra("followed", !"true".equalsIgnoreCase(followed) + "");
                startActivity(i);
            }
        };
        owner_name.setOnClickListener(openOwner);
        owner_image.setOnClickListener(openOwner);

        gallery_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EventDetailsActivity.this, Gallery.class);
                i.putExtra("event_id", id);
                startActivity(i);
            }
        });

        attenders_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Attenders is started with no extras.
                startActivity(new Intent(EventDetailsActivity.this, Attenders.class));
            }
        });

        comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network this click does nothing here, and an empty box only gets an
                // error hint, so AddComment never posts empty text.
                if (utility.isNetworkAvailable()) {
                    if (!et_comment.getText().toString().isEmpty()) {
                        new AddComment().execute();
                    } else {
                        et_comment.setError(getResources().getString(R.string.you_need_to_fillout_this_field));
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // also brings in the replies added in ReplyActivity
        if (utility.isNetworkAvailable()) {
            new GetComments().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * format is a string resource with one argument slot. GONE rather than INVISIBLE, so a missing
     * row takes no space.
     */
    void showWhenGiven(TextView view, int format, String value) {
        if (value != null && !value.isEmpty()) {
            view.setText(getResources().getString(format, value));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A new adapter is built on every load from the current list and childList. The progress bar
     * hidden here is shown again by AddComment before it reloads.
     */
    public void setComments() {
        rv_comments.setAdapter(new CommentsAdapter(EventDetailsActivity.this, list, childList));
        rv_comments.setVisibility(View.VISIBLE);
        progress_comments.setVisibility(View.GONE);
    }

    /**
     * Copies one comment's JSON into string values. parent_comment_id, user_id and event_id are
     * arrays whose first element is the id, and user_id's second element is the user's name. For
     * example, user_id [7,"Ann"] gives user_id "7" and user_name "Ann". A missing
     * viewed_by_eventor counts as "true". A missing required key throws JSONException to the
     * caller.
     */
    HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> comment = new HashMap<String, String>();
        comment.put(TAG_ID, "" + object.getInt(TAG_ID));
        comment.put(TAG_COMMENT, object.getString(TAG_COMMENT));
        comment.put(TAG_PARENT_COMMENT, "" + object.getJSONArray(TAG_PARENT_COMMENT).get(0));
        comment.put(TAG_USER, "" + object.getJSONArray(TAG_USER).get(0));
        comment.put(TAG_EVENT, "" + object.getJSONArray(TAG_EVENT).get(0));
        comment.put(TAG_USER_NAME, "" + object.getJSONArray(TAG_USER).get(1));
        comment.put(TAG_CREATE_DATE, "" + object.getString(TAG_CREATE_DATE));

        if (object.has(TAG_VIEWED_BY))
            comment.put(TAG_VIEWED_BY, "" + object.getBoolean(TAG_VIEWED_BY));
        else
            comment.put(TAG_VIEWED_BY, "true");
        return comment;
    }

    /**
     * Posts the text in et_comment as a new top-level comment of this event, under mDialog.
     */
    public class AddComment extends AsyncTask<Object, Void, String> {
        public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        URL url;
        RequestBody body;
        Request request;
        Response response;
        String content = null;
        String comment;

        int success;
        Gson gson = new Gson();

        @Override
        protected void onPreExecute() {
            // The text is read here on the UI thread because doInBackground must not touch views.
            comment = et_comment.getText().toString();
            mDialog.show();
        }

        @Override
        protected String doInBackground(Object... arg0) {
            try {

                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/add_comment_to_event.php");

                Map<String, String> data = new HashMap<String, String>();
                // The user id comes from the stored credentials, or -1 if none is stored. Here
                // every value is sent as a string, while GetComments sends numbers.
                data.put("user_id", "" + userCredentials.getInt("id", -1));
                data.put("event_id", id);
                // Parent id "0" marks a top-level comment rather than a reply.
                data.put("parent_comment_id", "0");
                data.put("comment", comment);

                String jsonData = gson.toJson(data);
                body = RequestBody.create(JSON, jsonData);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                // A blocking call, allowed because doInBackground runs off the main thread.
                response = client.newCall(request).execute();
                content = response.body().string();
                Log.e("EventDetailsActivity", " doInBackground: " + content);
                JSONObject json = new JSONObject(content);
                success = json.getInt("success");
                // On 1 the box is cleared and comments reload; on 0 a toast reports failure. Both
                // close the dialog on the UI thread.
                switch (success) {
                    case 1:

                        EventDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                et_comment.setText("");

                                if (utility.isNetworkAvailable()) {
                                    // The progress bar is shown again because setComments hid it
                                    // after the previous load.
                                    progress_comments.setVisibility(View.VISIBLE);
                                    new GetComments().execute();
                                }
                            }
                        });
                        break;
                    case 0:

                        EventDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                Toast.makeText(EventDetailsActivity.this, getResources().getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // A network, I/O or JSON failure closes the dialog with no message and keeps the
                // typed text.
                e.printStackTrace();
                EventDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                    }
                });
            }
            // The result is unused; all UI work goes through runOnUiThread rather than
            // onPostExecute.
            return null;
        }
    }

    /**
     * Fetches the event's comments with their replies and hands them to setComments.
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
                data.put("user_id", userCredentials.getInt("id", -1));
                // id must hold a decimal integer. A NumberFormatException lands in the outer
                // catch, and the comments never appear.
                data.put("event_id", Integer.parseInt(id));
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

                // New lists are built on each run and are final so the Runnable can capture them.
                // The lists the current adapter holds are never changed in the background.
                final ArrayList<HashMap<String, String>> comments = new ArrayList<HashMap<String, String>>();
                final ArrayList<HashMap<String, String>> replies = new ArrayList<HashMap<String, String>>();

                switch (success) {
                    case 1:
                        // "comments" is an object whose values are the top-level comments, each
                        // carrying its replies in child_ids.
                        JSONObject response = json.getJSONObject("comments");

                        Iterator<?> keys = response.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();

                            // The try covers one entry at a time, so a malformed comment is
                            // skipped and the rest still load. If a parent parses but one of its
                            // replies fails, the parent stays, and that parent's later replies are
                            // lost.
                            try {
                                // a top-level comment, its replies in child_ids
                                JSONObject parent_object = (JSONObject) response.get(key);
                                comments.add(toMap(parent_object));

                                JSONArray jsonArray = parent_object.getJSONArray(TAG_CHILD_COMMENTS);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    replies.add(toMap(jsonArray.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // falls through to show them
                    case 2:
                        // 2: the event has no comment yet
                        EventDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fields are swapped on the UI thread right before setComments
                                // reads them, so the adapter never sees a half-built list.
                                list = comments;
                                childList = replies;
                                setComments();
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // On any failure only the stack trace is logged; the progress bar stays and no
                // comments are shown.
                e.printStackTrace();
            }
            return null;
        }
    }
}

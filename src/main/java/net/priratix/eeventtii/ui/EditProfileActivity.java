/*
 * Lets the signed-in user change their name, email and profile picture, and shows the tags linked
 * to their account. onCreate fills the fields from the "userCredentials" preferences and, when the
 * network is up, starts AllUserTags, which fills EventTags and hands the tag names to TagsGroup
 * through setTags. onStart wires the buttons: the picture button opens the gallery,
 * onActivityResult turns the pick into a resized bitmap, and save runs UpdateProfile only once
 * that bitmap exists. On success UpdateProfile writes the new values back to the preferences and
 * closes the screen.
 */
package net.priratix.eeventtii.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.UserTagPickerAdapter;
import net.priratix.eeventtii.extra.CircleTransformation;
import net.priratix.eeventtii.extra.ImageHelper;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.handlers.BackGroundProccessing;
import net.priratix.eeventtii.pojos.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    Button save;
    SharedPreferences userCredentials;
    /**
     * name and email are captured from the text fields when UpdateProfile runs, and the same
     * values are written to the preferences once the server accepts them.
     */
    String name, email, imgDecodableString;
    EditText userName, userEmail;
    ImageView ProfileImage;
    ImageButton editPicture;
    Utility utility;
    AlertDialog dialog;
    /**
     * Stays null until a gallery pick is decoded in onActivityResult. Both the save listener and
     * UpdateProfile check it, so nothing is sent without a picture.
     */
    Bitmap bitmap;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Request code 5, passed to startActivityForResult and matched in onActivityResult so only the
     * gallery result is treated as a picked image.
     */
    private static int RESULT_LOAD_IMG = 5;
    JSONArray parser;
    /**
     * userTags holds the names shown as the user's selected tags; TagsList holds the names shown
     * in TagsGroup as available tags.
     */
    ArrayList<String> userTags, TagsList;

    TagGroup TagsGroup, selectedTagGroup;
    String result = null;

    /**
     * Tag objects parsed from the server. getAllTags and AllUserTags each replace it with a fresh
     * list, and add_tags reads the ids from it.
     */
    ArrayList<Tag> EventTags = new ArrayList<>();
    UserTagPickerAdapter tagPickerAdapter;
    /**
     * Tags moved into the selected group, kept alongside userTags so a tapped name can be mapped
     * back to its Tag.
     */
    ArrayList<Tag> selectedtags;
    RecyclerView TagsRecycler;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_user_profile);
        // The same preferences file is read by Followers. Keys used here are "name", "email",
        // "image", "id" and "tags".
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);


        userName = findViewById(R.id.edit_user_profile_username);
        userEmail = findViewById(R.id.edit_user_profile_email_address);
        save = findViewById(R.id.edit_user_profile_save_button);
        ProfileImage = findViewById(R.id.edit_user_profile_image);
        editPicture = findViewById(R.id.edit_user_profile_update_image_button);
        utility = new Utility(this);
        dialog = utility.generateAlertDialog(R.string.working);
        dialog.setCancelable(false);

        // The defaults "user" and "email" appear when nothing has been stored under those keys.
        userName.setText(userCredentials.getString("name", "user"));
        userEmail.setText(userCredentials.getString("email", "email"));

        TagsGroup = findViewById(R.id.tags_group);


// With no network the tag lists stay null and no tag request is made.
if(utility.isNetworkAvailable()) {
    // The lists are created before the task starts because setTags appends into TagsList from the
    // task's worker thread.
    selectedtags = new ArrayList<>();

    TagsList = new ArrayList<>();
    userTags = new ArrayList<>();
    Log.e("tagssssss ", "onCreate: " + userCredentials.getString("tags", "[]"));

    new AllUserTags().execute();
}
    }


    /**
     * Builds an id list in JSON array form from EventTags and opens SelectTags with it. For
     * example, tags with ids 3 and 7 give "[3,7]", sent as extra "t" with "flag" true. An empty
     * EventTags sends only "flag" false.
     */
    public void add_tags(View v) {
        Log.e(EditProfileActivity.class.getName(), "add_tags: " + EventTags.size());

        if (EventTags.size() > 0) {
            String t = "[";
            for (int j = 0; j < EventTags.size(); j++) {
                // The comma is prepended only from the second id onward, so the string never ends
                // up with a trailing separator.
                t += (j > 0 ? "," : "") + EventTags.get(j).getId();

            }
            t += "]";
            Log.e(EditProfileActivity.class.getName(), "add_tags: " + t);

            Intent tags = new Intent(EditProfileActivity.this, SelectTags.class);
            tags.putExtra("flag", true);
            tags.putExtra("t", t);
            startActivity(tags);
        } else {
            Intent tags = new Intent(EditProfileActivity.this, SelectTags.class);
            tags.putExtra("flag", false);
            startActivity(tags);
        }


    }


    /**
     * Runs every time the screen becomes visible. Re-reading the preferences here picks up values
     * written while the activity was in the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        userName.setText(userCredentials.getString("name", "user"));
        userEmail.setText(userCredentials.getString("email", "email"));
        try {

            // The literal string "null" is both the default and the marker for "no stored image".
            // In that case the bundled user drawable is shown instead of loading a URL.
            String profileImage = userCredentials.getString("image", "null");
            if (!profileImage.equals("null")) {
                Picasso.with(this).load(profileImage).transform(new CircleTransformation()).into(ProfileImage);
            } else {

                ProfileImage.setImageResource(R.drawable.user);
            }
        } catch (Exception ex) {
                   ex.printStackTrace();
        }
        editPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When storage read permission is missing, this click only sends the permission
                // request with code 1. The gallery opens only from the else branch, when
                // permission is already granted.
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                } else {
                    loadImagefromGallery();

                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new picture is required to save. Edits to name or email alone are not sent.
                // The button stays disabled until UpdateProfile re-enables it on failure or the
                // screen finishes.
                if(bitmap!=null) {
                    save.setEnabled(false);

                 new UpdateProfile().execute();
                }else {
                    Toast.makeText(EditProfileActivity.this, "Pick an image",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancelled pick or missing data, falls to the "You haven't
        // picked Image" toast.
        try {
            // When an Image is picked
            if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK
                    && null != data) {
                // Get the Image from data
                Uri uriImage = data.getData();


                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), uriImage);

                    // The resized copy replaces the decoded bitmap, so this is the image
                    // UpdateProfile compresses and uploads.
                    bitmap = ImageHelper.getResizedBitmap(bitmap, 500);



                    // The bitmap is shown at once. Picasso then reloads the same URI with
                    // CircleTransformation to display it cropped round, while the upload still
                    // uses the bitmap.
                    ProfileImage.setImageBitmap(bitmap);
                   Picasso.with(this).load(uriImage).transform(new CircleTransformation()).into(ProfileImage);
                    Log.d("Ok", "ok");
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, "You haven't picked Image",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
                     e.printStackTrace();
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG)
                    .show();
        }

    }


    /**
     * Called from AllUserTags on its worker thread. It appends the EventTags names to TagsList
     * without clearing it first, then posts the redraw to the UI thread because views may only be
     * touched there.
     */
    public void setTags() {

        for (int i = 0; i < EventTags.size(); i++) {
            TagsList.add(EventTags.get(i).getName());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagsGroup.setTags(TagsList);

            }
        });
    }

    /**
     * Everything runs on the UI thread. The stored "tags" id array splits the server tags into
     * selected and available. Then two click listeners are installed that move a tapped name
     * between the groups, keeping the Tag lists and name lists in step.
     */
    public void setupUserTags() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // With the default "[]" the loop does nothing and both groups keep their
                    // current content.
                    parser = new JSONArray(userCredentials.getString("tags", "[]"));
                    for (int j = 0; j < parser.length(); j++) {


                        int id = parser.getInt(j);


                        // Each stored id is matched against the server tags. For example, stored
                        // "[4]" with EventTags ids 2 and 4 moves tag 4 into selectedtags and
                        // userTags, and tag 2 stays available.
                        for (int i = 0; i < EventTags.size(); i++) {
                            Tag tag = EventTags.get(i);
                            if (id == tag.getId()) {

                                userTags.add(tag.getName());
                                EventTags.remove(tag);

                                TagsList.remove(tag.getName());
                                selectedtags.add(tag);
                                Log.d("selected tags size", selectedtags.size() + "");
                                Log.d("user tags", userTags.size() + "");


                            }
                        }
                        selectedTagGroup.setTags(userTags);
                        for (int i = 0; i < EventTags.size(); i++) {
                            TagsList.add(EventTags.get(i).getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TagsGroup.setTags(TagsList);

                // Tapping a selected name finds its Tag by name in selectedtags and returns it to
                // EventTags and TagsList. Both groups are then redrawn from the lists.
                selectedTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                    @Override
                    public void onTagClick(String tag) {

                        for (int i = 0; i < selectedtags.size(); i++) {
                            Tag tg = selectedtags.get(i);
                            if (tg.getName().equals(tag)) {
                                EventTags.add(tg);
                                selectedtags.remove(tg);
                                TagsList.add(tag);
                                userTags.remove(tag);
                                Log.d("selected tags size", selectedtags.size() + "");
                                Log.d("user tags", userTags.size() + "");

                            }
                        }
                        selectedTagGroup.setTags(userTags);
                        TagsGroup.setTags(TagsList);
                    }
                });
                // The reverse move: an available name is found in EventTags and moved to
                // selectedtags and userTags, then both groups are redrawn.
                TagsGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                    @Override
                    public void onTagClick(String tag) {
                        for (int i = 0; i < EventTags.size(); i++) {
                            Tag tg = EventTags.get(i);
                            if (tg.getName().equals(tag)) {
                                selectedtags.add(tg);
                                EventTags.remove(tg);
                                userTags.add(tag);
                                TagsList.remove(tag);
                                Log.d("Event tags size", EventTags.size() + "");
                                Log.d("Tags List", TagsList.size() + "");


                            }
                        }
                        selectedTagGroup.setTags(userTags);
                        TagsGroup.setTags(TagsList);

                    }
                });
            }
        });
    }


    /**
     * ACTION_PICK on the external image content URI lets a gallery app return a single image URI,
     * delivered to onActivityResult with RESULT_LOAD_IMG.
     */
    public void loadImagefromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    /**
     * Returns the ids of the tags held by UserTagPickerAdapter's static selection, in that list's
     * order. It does not read this activity's selectedtags.
     */
    public ArrayList<Integer> getSelectedTagsIds() {
        ArrayList<Tag> allEvents = UserTagPickerAdapter.getSelectedTags();
        ArrayList<Integer> IDs = new ArrayList<>();
        for (int i = 0; i < allEvents.size(); i++) {
            IDs.add((allEvents.get(i).getId()));
        }
        return IDs;
    }

    /**
     * Blocks the calling thread on get() until the BackGroundProccessing task returns its string.
     * A "success" of 0 shows an error dialog, and 1 fills EventTags from the "event" array. Any
     * exception is only printed, leaving the list empty or partly filled.
     */
    public ArrayList<Tag> getAllTags() {
        EventTags = new ArrayList<>();

        try {
            result = new BackGroundProccessing(this).execute(5).get();
            JSONObject jsonObject = new JSONObject(result);
            int success = jsonObject.getInt("success");
            switch (success) {
                case 0:
                    Utility utility = new Utility(this);
                    utility.generateAlertDialog(R.string.something_went_wrong).show();
                    break;
                case 1:
                    JSONArray jsonArray = jsonObject.getJSONArray("event");
                    Log.d("tags", userCredentials.getString("tags", null));
                    // The stored "tags" value is parsed and the result discarded. If it fails to
                    // parse, control jumps to the catch before any event tag is added.
                    new JSONArray(userCredentials.getString("tags", null));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Log.d("tagname", object.getString("name"));

                        EventTags.add(new Tag(object.getInt("id"), object
                                .getString("name"), false));
                    }


                    break;


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EventTags;

    }

    /**
     * Uploads the edited profile from a worker thread. UI work (dialogs, toasts, button state) is
     * posted back with runOnUiThread.
     */
    public class UpdateProfile extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body;

        Request request;
        Response response;
        private ProgressDialog pDialog;
        String content = null;
        Gson gson = new Gson();
        URL url;
        int success;

        @Override
        protected String doInBackground(Object... params) {
            // The ProgressDialog must be built on the UI thread, so its creation is posted there.
            // It is shown only just before the request is sent.
            runOnUiThread(new Runnable() {
                public void run() {

                    pDialog = new ProgressDialog(EditProfileActivity.this);
                    pDialog.setCancelable(true);
                    pDialog.setMessage("Updating ..");

                }
            });
            if(utility.isNetworkAvailable()) {
                try {
                    if(bitmap!=null){
                    
                        name = userName.getText().toString();
                        email = userEmail.getText().toString();
                        // Constructing JSON Request
                        Map<String, Object> jsonRequest = new HashMap<>();

                        // The stored user id is sent as a number, or -1 when no id has been saved.
                        jsonRequest.put("user_id", userCredentials.getInt("id",-1));

                        jsonRequest.put("name", name);
                        jsonRequest.put("email", email);

                    /*converting bitmap to base64 string*/
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // JPEG at quality 100, then Base64.DEFAULT, which inserts line breaks into
                        // the encoded text. The string goes in the JSON body as "user_image".
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        String userImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        jsonRequest.put("user_image", userImage);
                        Log.d("image", userImage);

                        // Log Request as JSON

                        Log.d("Client Request : ", new Gson().toJson(jsonRequest));
                        runOnUiThread(new Runnable() {
                            public void run() {

                                pDialog.show();

                            }
                        });
                        // The host comes from Utility.getSERVER_IP and the request uses plain
                        // http.
                        url = new URL("http://" + utility.getSERVER_IP() + "/eventor/update_user_profile.php");

                    /*JSON Request to Server*/
                        body = RequestBody.create(JSON, gson.toJson(jsonRequest));
                     /*BuildingRequest*/
                        request = new Request.Builder()
                                .url(url)
                                .post(body)
                                .build();

                    /*Responce*/
                        response = client.newCall(request).execute();
                        // execute() is synchronous, which is acceptable here only because
                        // doInBackground already runs off the UI thread. The body can be read as a
                        // string only once.
                        content = response.body().string();

                    /*Logging the response of the server*/
                        Log.d("server response", content);

                         /*converting the content to json object*/
                        JSONObject jResponse = new JSONObject(content);

                     /*extracting the success state */
                        success = jResponse.getInt("success");
                        // A value of 0 re-enables save and reports the failure. A value of 1
                        // stores the new name, email and the server-returned "image" URL, which
                        // onStart loads on the next visit.
                        switch (success) {
                            case 0:


                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        save.setEnabled(true);
                                        Toast.makeText(EditProfileActivity.this, "can't process your request, please try" +
                                                " again", Toast.LENGTH_SHORT).show();
                                        pDialog.dismiss();
                                    }
                                });
                                break;

                            case 1:

                                // apply() writes asynchronously, so the preferences are updated in
                                // memory before finish() runs.
                                SharedPreferences.Editor editor = userCredentials.edit();
                                editor.putString("name", name);

                                editor.putString("email", email);
                                editor.putString("image", jResponse.getString("image"));
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                    }

                                });

                                finish();
                                break;


                        }
                }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditProfileActivity.this, "Choose an image", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception, whether network, JSON parsing or a missing key, re-enables
                    // save so the user can try again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            save.setEnabled(true);
                            Toast.makeText(EditProfileActivity.this, "can't process your request, please try" +
                                    " again", Toast.LENGTH_SHORT).show();
                            pDialog.dismiss();
                        }
                    });

                    e.printStackTrace();
                }
            }else {
                // With no network no dialog was shown. Only the button is re-enabled and an alert
                // is raised.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save.setEnabled(true);

                        utility.generateAlertDialog(R.string.check_internet_connection).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Posts the user id and expects a JSON array whose first element holds a "tags" array of
     * objects with "id" and "name". It replaces EventTags and then calls setTags to fill
     * TagsGroup. Any failure, including an empty array, shows the error dialog.
     */
    public class AllUserTags extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        Request request;
        Response response;
        String content = null;
        Gson gson = new Gson();
        URL url;
        int success;


        @Override
        protected String doInBackground(Object... strings) {
            try {
                url = new URL("http://" + utility.getSERVER_IP() + "/eventor/get_user_tags.php");

                Map<String, Object> jsonRequest = new HashMap<>();
                // Unlike UpdateProfile, the id is sent as a string and defaults to 0 when missing.
                jsonRequest.put("user_id", "" + userCredentials.getInt("id", 0));

                /*JSON Request to Server*/
                body = RequestBody.create(JSON, gson.toJson(jsonRequest));

                /* Building Request*/
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                /*Response*/
                response = client.newCall(request)
                        .execute();
                content = response.body().string();
                Log.e("response ", "doInBackground: " + content);
                EventTags = new ArrayList<>();

                JSONArray jsonResponse = new JSONArray(content);
                // On an empty response array, get(0) throws a JSONException, which the catch turns
                // into the error dialog.
                JSONObject jsonObject = (JSONObject) jsonResponse.get(0);
                JSONArray jsonArray = jsonObject.getJSONArray("tags");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Log.d("tagname", object.getString("name"));

                    EventTags.add(new Tag(object.getInt("id"), object
                            .getString("name"), false));
                }
                setTags();


            } catch (Exception e) {

                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        utility.generateAlertDialog(R.string.something_went_wrong).show();
                    }
                });
            }
            return null;
        }

    }
}

/*
 * Collects a new event in a form, loads the tag list in the background, and lets the user pick one
 * cover and any number of further images. Save checks three required fields and the network, then
 * AddEventTask posts the event as JSON and uses the returned event_id to upload the cover and then
 * each image as Base64 JPEG. The activity closes only when the event and every upload report
 * success 1; otherwise Save is enabled again and a toast appears. Tag choices are read back
 * through TagPickerAdapter, and imagesList is shared with ImagesAdapter.
 */
package net.priratix.eeventtii.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.AppConfig;
import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.ImagesAdapter;
import net.priratix.eeventtii.adapters.TagPickerAdapter;
import net.priratix.eeventtii.extra.ImageHelper;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.handlers.BackGroundProccessing;
import net.priratix.eeventtii.pojos.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for a new event. Save sends the event (add_event.php), then its cover
 * (upload_event_image.php) and each further image (upload_event_images.php), and closes.
 */
public class AddEvent extends AppCompatActivity {

    /**
     * 5 is BackGroundProccessing's tag-list operation.
     */
    private final int OPERATION_CODE = 5;
    /**
     * Two request codes let onActivityResult tell a cover pick from an extra-image pick.
     */
    private static final int RESULT_LOAD_COVER = 1;
    private static final int RESULT_LOAD_IMAGES = 2;

    EditText name, description, startTime, endTime, locationLat, locationLong,
            website, link, contactEmail, contactPhone, contactFacebook;
    ImageView cover;
    Button coverButton, imagesButton, save;
    RecyclerView tagsRecycler, imagesRecycler;
    TagPickerAdapter tagPickerAdapter;
    ImagesAdapter imagesAdapter;
    ArrayList<Tag> EventTags;
    /**
     * The same list object is handed to ImagesAdapter, so adding to it and calling
     * notifyDataSetChanged updates the strip.
     */
    ArrayList<Uri> imagesList = new ArrayList<>();
    /**
     * Stays null until a cover is picked; the cover upload is skipped while it is null.
     */
    Bitmap coverBitmap;
    /**
     * Raw tag-list answer, stored before getAllTags parses it.
     */
    String result = null;

    SharedPreferences userCredentials;
    Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        utility = new Utility(this);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        name = findViewById(R.id.add_event_name);
        description = findViewById(R.id.add_event_description);
        startTime = findViewById(R.id.add_event_start_time);
        endTime = findViewById(R.id.add_event_end_time);
        locationLat = findViewById(R.id.add_event_location_lat);
        locationLong = findViewById(R.id.add_event_location_long);
        website = findViewById(R.id.add_event_website);
        link = findViewById(R.id.add_event_link);
        contactEmail = findViewById(R.id.add_event_contact_email);
        contactPhone = findViewById(R.id.add_event_contact_phone);
        contactFacebook = findViewById(R.id.add_event_contact_facebook);
        cover = findViewById(R.id.add_event_cover);
        coverButton = findViewById(R.id.add_event_cover_button);
        imagesButton = findViewById(R.id.add_event_images_button);
        save = findViewById(R.id.add_event_save_button);

        tagsRecycler = findViewById(R.id.add_event_tags_recycler);
        tagsRecycler.setLayoutManager(new LinearLayoutManager(this));
        tagsRecycler.setNestedScrollingEnabled(false);
        // the tag list loads in the background; its adapter is built when the answer arrives
        new BackGroundProccessing(AddEvent.this) {
            @Override
            protected void onPostExecute(String answer) {
                // The answer can arrive after the user has left; building an adapter then would be
                // wasted.
                if (isFinishing())
                    return;
                // getAllTags reads this field, so it must be set before the call.
                result = answer;
                tagPickerAdapter = new TagPickerAdapter(getAllTags(), AddEvent.this);
                tagsRecycler.setAdapter(tagPickerAdapter);
            }
        }.execute(OPERATION_CODE);

        imagesRecycler = findViewById(R.id.add_event_images_recycler);
        imagesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imagesAdapter = new ImagesAdapter(this, imagesList);
        imagesRecycler.setAdapter(imagesAdapter);

        coverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImagefromGallery(RESULT_LOAD_COVER);
            }
        });

        imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImagefromGallery(RESULT_LOAD_IMAGES);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields are checked before deciding, so every empty one shows its error
                // at once rather than only the first.
                boolean filled = true;
                if (TextUtils.isEmpty(name.getText())) {
                    name.setError(getString(R.string.you_need_to_fillout_this_field));
                    filled = false;
                }
                if (TextUtils.isEmpty(startTime.getText())) {
                    startTime.setError(getString(R.string.you_need_to_fillout_this_field));
                    filled = false;
                }
                if (TextUtils.isEmpty(endTime.getText())) {
                    endTime.setError(getString(R.string.you_need_to_fillout_this_field));
                    filled = false;
                }

                if (filled) {
                    if (utility.isNetworkAvailable()) {
                        // Disabled so a second tap cannot send the event twice; only notSuccessful
                        // enables it again, because on success the activity closes.
                        save.setEnabled(false);
                        new AddEventTask().execute();
                    } else {
                        utility.generateAlertDialog(R.string.check_internet_connection).show();
                    }
                }
            }
        });
    }

    public void loadImagefromGallery(int requestCode) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data and is ignored.
        if (resultCode == RESULT_OK && null != data) {
            Uri uriImage = data.getData();
            switch (requestCode) {
                case RESULT_LOAD_COVER:
                    try {
                        // Decodes at full size, then scales so the longer side is 500: 2000x1000
                        // gives 500x250, and 800x1200 gives ratio 0.667 and 333x500.
                        coverBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uriImage);
                        coverBitmap = ImageHelper.getResizedBitmap(coverBitmap, 500);
                        cover.setImageBitmap(coverBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case RESULT_LOAD_IMAGES:
                    // Only the Uri is kept; each image is decoded and scaled just before its
                    // upload.
                    imagesList.add(uriImage);
                    imagesAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Returns an empty list when the answer is missing, is not JSON or reports success 0; in the
     * last case a dialog is shown as well. Every tag starts unselected.
     */
    public ArrayList<Tag> getAllTags() {
        EventTags = new ArrayList<>();
        try {
            JSONObject jo = new JSONObject(result);
            switch (jo.getInt("success")) {
                case 0:
                    utility.generateAlertDialog(R.string.something_went_wrong).show();
                    break;
                case 1:
                    // The tags sit under the key "event" in this answer.
                    JSONArray ja = jo.getJSONArray("event");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject arr_jo = ja.getJSONObject(i);
                        EventTags.add(new Tag(arr_jo.getInt("id"), arr_jo.getString("name"), false));
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EventTags;
    }

    public ArrayList<Integer> getSelectedTagsIds() {
        // Selection is read from a static method of TagPickerAdapter, not from the
        // tagPickerAdapter instance.
        ArrayList<Tag> selectedTags = TagPickerAdapter.getSelectedTags();
        ArrayList<Integer> TagsIds = new ArrayList<>();
        for (int i = 0; i < selectedTags.size(); i++) {
            TagsIds.add(selectedTags.get(i).getId());
        }
        return TagsIds;
    }

    public class AddEventTask extends AsyncTask<Object, Void, String> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body;
        Request request;
        Response response;
        String content = null;
        Gson gson = new Gson();
        int success;

        @Override
        protected String doInBackground(Object... params) {
            try {
                Map<String, Object> jsonRequest = new HashMap<>();
                // -1 is sent when no user id is stored.
                jsonRequest.put("user_id", userCredentials.getInt("id", -1));
                jsonRequest.put("name", name.getText().toString());
                jsonRequest.put("description", description.getText().toString());
                jsonRequest.put("start_time", startTime.getText().toString());
                jsonRequest.put("end_time", endTime.getText().toString());
                jsonRequest.put("location_lat", locationLat.getText().toString());
                jsonRequest.put("location_long", locationLong.getText().toString());
                jsonRequest.put("website", website.getText().toString());
                jsonRequest.put("link", link.getText().toString());
                jsonRequest.put("contact_email", contactEmail.getText().toString());
                jsonRequest.put("contact_phone", contactPhone.getText().toString());
                jsonRequest.put("contact_facebook", contactFacebook.getText().toString());
                // Gson writes the Integer list as a JSON array of ids, e.g. [3,7].
                jsonRequest.put("tags", getSelectedTagsIds());
                Log.d("Client Request : ", gson.toJson(jsonRequest));

                body = RequestBody.create(JSON, gson.toJson(jsonRequest));
                request = new Request.Builder()
                        .url(new URL(AppConfig.URL_ADD_EVENT))
                        .post(body)
                        .build();
                response = client.newCall(request).execute();
                content = response.body().string();
                Log.d("server response", content);

                JSONObject jResponse = new JSONObject(content);
                success = jResponse.getInt("success");
                switch (success) {
                    case 1:
                        int event_id = jResponse.getInt("event_id");
                        // Starts true and turns false on any failed upload; the loop still sends
                        // the remaining images after a failure.
                        boolean uploaded = true;
                        if (coverBitmap != null) {
                            uploaded = uploadImage(AppConfig.URL_UPLOAD_IMAGE, event_id, coverBitmap) == 1;
                        }
                        for (int i = 0; i < imagesList.size(); i++) {
                            // The cover was already scaled when picked, while these images are
                            // scaled here to 500 on the longer side before encoding.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imagesList.get(i));
                            if (uploadImage(AppConfig.URL_UPLOAD_IMAGES, event_id, ImageHelper.getResizedBitmap(bitmap, 500)) != 1) {
                                uploaded = false;
                            }
                        }
                        // finish must run on the UI thread, hence the posted Runnable.
                        if (uploaded) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            notSuccessful();
                        }
                        break;
                    default:
                        notSuccessful();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                notSuccessful();
            }
            return null;
        }

        private int uploadImage(String address, int event_id, Bitmap bitmap) throws Exception {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 keeps the JPEG as large as it gets for the already scaled bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            // DEFAULT flags make Base64 break the text into lines, and those breaks are part of
            // the string that is sent.
            String image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

            Map<String, Object> jsonRequest = new HashMap<>();
            jsonRequest.put("event_id", event_id);
            jsonRequest.put("image", image);

            // Reuses the task's body, request and response fields, overwriting those of the event
            // request.
            body = RequestBody.create(JSON, gson.toJson(jsonRequest));
            request = new Request.Builder()
                    .url(new URL(address))
                    .post(body)
                    .build();
            response = client.newCall(request).execute();
            content = response.body().string();
            Log.d("server response", content);
            // Any I/O or JSON error is thrown up to doInBackground, whose catch calls
            // notSuccessful.
            return new JSONObject(content).getInt("success");
        }

        /**
         * Called from the background thread, so the button and the toast are handled through
         * runOnUiThread.
         */
        private void notSuccessful() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    save.setEnabled(true);
                    Toast.makeText(AddEvent.this, getString(R.string.not_successfull), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

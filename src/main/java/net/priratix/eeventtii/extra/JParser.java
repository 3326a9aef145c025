package net.priratix.eeventtii.extra;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts a form and reads the answer as a JSON object. Runs on the caller's thread, so call it from
 * a background task. Returns null when the request or the parsing fails.
 */
public class JParser {

    OkHttpClient client = new OkHttpClient();

    public JSONObject getJSONFromUrl(String url, ArrayList<NameValuePair> params) {
        try {
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (NameValuePair param : params) {
                form.add(param.getName(), param.getValue());
            }
            Request request = new Request.Builder().url(url).post(form.build()).build();
            Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Hosts the main screen: a bottom navigation bar swaps one fragment at a time into
 * fragments_container, starting with the home fragment. If the network is available at creation,
 * onCreate also starts LoadUpdate and registers a BootBroadcastReceiver. LoadUpdate reads an
 * "update" flag from the update URL in the background. Once back on the main thread, it may show a
 * dialog that cannot be dismissed, which opens the store link and closes this activity. onDestroy
 * unregisters the receiver only if onCreate created it.
 */
package net.priratix.eeventtii.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

import net.priratix.eeventtii.AppConfig;
import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.JParser;
import net.priratix.eeventtii.extra.Utility;
import net.priratix.eeventtii.fragments.EventsMapActivity;
import net.priratix.eeventtii.fragments.HomeFragment;
import net.priratix.eeventtii.fragments.ProfileFragment;
import net.priratix.eeventtii.fragments.UserInterestsFragment;
import net.priratix.eeventtii.reciver.BootBroadcastReceiver;
import net.priratix.eeventtii.ui.general.MapQ;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    SharedPreferences userCredentials;
    public Utility utility;
    FragmentManager manager;
    JParser jParser = new JParser();
    /**
     * Written by the background task and read in onPostExecute. It stays false when the request or
     * parsing fails, so no dialog appears in that case.
     */
    boolean checkForUpdate = false;
    BootBroadcastReceiver booReciver;
    private static final String TAG_UPDATE = "update";

    /**
     * Creates the Utility helper and the fragment manager that every navigation switch uses.
     */
    public MainActivity() {
        utility = new Utility(MainActivity.this);
        manager = getSupportFragmentManager();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        HomeFragment homeFragment = new HomeFragment();
        // Each transaction uses replace, so the container holds exactly one of these fragments at
        // a time. The home fragment is shown first whether or not the network is up.
        manager.beginTransaction().replace(R.id.fragments_container, homeFragment).commit();

        if (utility.isNetworkAvailable()) {
            new LoadUpdate().execute();

            // The receiver exists only when this branch runs, which is why onDestroy checks it for
            // null before unregistering.
            booReciver = new BootBroadcastReceiver();

            IntentFilter intentFilter = new IntentFilter();
            registerReceiver(booReciver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (booReciver != null)
            unregisterReceiver(booReciver);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    HomeFragment homeFragment = new HomeFragment();
                    manager.beginTransaction().replace(R.id.fragments_container, homeFragment).commit();
                    return true;
                case R.id.navigation_map:
                    EventsMapActivity mapFragment = new EventsMapActivity();
                    manager.beginTransaction().replace(R.id.fragments_container, new MapQ()).commit();
                    return true;
                case R.id.navigation_favorite:
                    UserInterestsFragment userInterestsFragment = new UserInterestsFragment();
                    manager.beginTransaction().replace(R.id.fragments_container, userInterestsFragment).commit();
                    return true;
                case R.id.navigation_notifications:
                    ProfileFragment profileFragment = new ProfileFragment();
                    manager.beginTransaction().replace(R.id.fragments_container, profileFragment).commit();
                    return true;
            }
            return false;
        }

    };


    /**
     * Sends an empty parameter list, stores the parsed flag in the activity field and returns
     * null. onPostExecute, which runs on the main thread, decides whether to ask the user.
     */
    class LoadUpdate extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            ArrayList<NameValuePair> params = new ArrayList<>();
            try {
                JSONObject json = jParser.getJSONFromUrl(AppConfig.URL_UPDATE_APP, params);
                // getBoolean throws when the reply lacks a usable "update" value, and a null reply
                // causes a NullPointerException. Each of these is caught below and leaves
                // checkForUpdate false.
                checkForUpdate = json.getBoolean(TAG_UPDATE);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Reads the field set in doInBackground; AsyncTask guarantees this runs after
            // doInBackground has finished.
            if (checkForUpdate) {
                askForUpdate();
            }
        }
    }

    /**
     * Called from onPostExecute, which already runs on the main thread, so runOnUiThread runs the
     * block at once. The dialog cannot be cancelled and has only a positive button. Pressing it
     * starts a view intent for AppConfig.GOOGLE_PLAY and then finishes this activity.
     */
    private void askForUpdate() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(getString(R.string.update_app))
                        .setMessage(getString(R.string.update_app_content))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(AppConfig.GOOGLE_PLAY));
                                startActivity(intent);
                                finish();
                            }

                        });
                AlertDialog dialog = b.create();
                dialog.show();
            }
        });
    }
}

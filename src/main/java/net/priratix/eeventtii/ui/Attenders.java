/*
 * Screen that lists event attenders in a RecyclerView and offers an action-bar entry to the attend
 * screen. Each onResume rebuilds the list through getAttenders, but only when Utility reports a
 * network connection; otherwise the views keep their layout state. getAttenders binds
 * attendersList to a new AttendAdapter, then hides the progress and empty views and shows the
 * list.
 */
package net.priratix.eeventtii.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.adapters.AttendAdapter;
import net.priratix.eeventtii.extra.Utility;

public class Attenders extends AppCompatActivity {

    RecyclerView rv;
    LinearLayout empty;
    ProgressBar progress;
    SharedPreferences userCredentials;
    ArrayList<HashMap<String, String>> attendersList;
    Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attenders);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        utility = new Utility(this);

        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);


        rv = findViewById(R.id.rv);
        progress = findViewById(R.id.progress);
        empty = findViewById(R.id.empty);


    }


    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from AttendEvent with a connection rebuilds the
        // list again.
        if (utility.isNetworkAvailable()) {

            getAttenders();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        switch (id) {

            // The up arrow simply finishes this activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                return true;


            case R.id.action_attend:

                // open the attend screen
                Intent i_attend = new Intent(Attenders.this, AttendEvent.class);
                i_attend.putExtra("flag", true);
                startActivity(i_attend);
                return true;


        }

        return super.onOptionsItemSelected(item);
    }// Options Item Selected..


    public void getAttenders() {

        // A new layout manager and adapter are created on every call, replacing any previous ones.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Attenders.this) {

            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area, so off-screen rows are
                // prepared before they scroll in.
                return 300;
            }

        };


        rv.setLayoutManager(mLayoutManager);

        AttendAdapter attendAdapter = new AttendAdapter(Attenders.this, attendersList);
        rv.setAdapter(attendAdapter);


        // The list is shown whatever attendersList holds; there is no branch that keeps the empty
        // view for an empty list.
        progress.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        rv.setVisibility(View.VISIBLE);

    }


}

/*
 * Fills the about screen's version line from the installed package's version name.
 */
package net.priratix.eeventtii.ui.general;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.priratix.eeventtii.R;

/**
 * The app's name, its version and a line on what it does.
 */
public class About extends AppCompatActivity {

    TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        version = findViewById(R.id.about_version);
        // Asking for this app's own package info; if it fails, the version line keeps its layout
        // text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

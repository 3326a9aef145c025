/*
 * Splash screen that waits three seconds on its own thread before choosing the next screen. It
 * opens SmsVerfication when the "sms" flag in "userCredentials" is set, and Registration
 * otherwise, finishing itself either way.
 */
package net.priratix.eeventtii.ui.general;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.priratix.eeventtii.R;

public class Splash extends AppCompatActivity {

    SharedPreferences userCredentials;
    Thread thread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);


        thread = new Thread(){
            @Override
            public void run() {
                try{
                    // Runs off the main thread, so the three-second wait does not freeze the
                    // splash layout.
                    sleep(3*1000);
                }catch (InterruptedException e){
                    // interrupted by onDestroy: the user left the splash, so no next screen opens
                    return;
                }

                // Defaults to false, so a fresh install with no stored flag goes to Registration.
                if (userCredentials.getBoolean("sms",false)){
                    Intent start = new Intent(Splash.this,SmsVerfication.class);
                    startActivity(start);
                    finish();
                }
                else {
                    Intent start = new Intent(Splash.this, Registration.class);
                    startActivity(start);
                    finish();
                }
            }
        };thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting cuts the 3000 ms sleep short, which triggers the early return in the catch
        // block.
        thread.interrupt();
    }
}

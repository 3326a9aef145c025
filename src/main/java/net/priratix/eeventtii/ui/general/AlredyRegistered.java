/*
 * Screen for a user who already has an account: the phone field is kept starting with "+249", and
 * Send passes the number without its "+" to BackGroundProccessing together with OPERATION_CODE.
 * The other button opens Registration. On creation it asks for any SMS permissions not yet
 * granted, and nothing on the screen waits for the answer.
 */
package net.priratix.eeventtii.ui.general;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.handlers.BackGroundProccessing;

public class AlredyRegistered extends AppCompatActivity {

    /**
     * Passed as the first argument of BackGroundProccessing.execute on every Send.
     */
    private final int OPERATION_CODE = 14;
    String result;
    SharedPreferences userCredentials;
    SharedPreferences.Editor userCredentialsEditor;
    EditText phoneEt;
    Button send, reg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alredy_registered);

        phoneEt = findViewById(R.id.already_registed_mobile_number);
        send = findViewById(R.id.activity_alredy_registered_user_send);
        reg = findViewById(R.id.activity_alredy_registered_user_reg);
        // Runs before any button is pressed. Its boolean result is not read here, so the screen
        // carries on whether or not the permissions are granted.
        checkAndRequestPermissions();
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE);

        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(AlredyRegistered.this, Registration.class);
                // CLEAR_TOP finishes any activities above an existing Registration in the task, so
                // that one comes to the front instead of a copy being stacked. NEW_TASK is set
                // alongside it.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the prefix the watcher keeps, "+249…" becomes "249…". If the field is
                // empty, substring(1) throws, the catch only prints the trace, and nothing is
                // sent.
                try {
                    // the leading "+" is dropped from the number
                    new BackGroundProccessing(AlredyRegistered.this).execute(OPERATION_CODE, phoneEt.getText().toString().substring(1));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // An edit that removes any part of the prefix replaces the whole text with "+249",
                // so digits typed after it are lost too. setText re-enters this method, but the
                // new text passes the check, so it stops after one round.
                if (!editable.toString().startsWith("+249"))
                    phoneEt.setText("+249");
            }
        });


    }


    /**
     * Collects each SMS permission not yet granted, in the order RECEIVE_SMS, READ_SMS, SEND_SMS,
     * and asks for all of them in one request with code 1. Returns true only when all three are
     * already granted. False means a request was started and its answer comes later.
     */
    private boolean checkAndRequestPermissions() {
        int permissionSendMessage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS);
        int receiveSMS = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);
        int readSMS = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (receiveSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECEIVE_SMS);
        }
        if (readSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        if (permissionSendMessage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }
}

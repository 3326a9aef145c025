/*
 * Verifies the SMS code. On start it asks for any missing SMS permissions and shows the phone
 * stored in "userCredentials". It then accepts a 5-digit code, either typed and sent with the
 * button or delivered through a local "otp" broadcast. Both paths build an SMS from the stored
 * phone and the code and pass it to BackGroundProccessing with operation code 2. On a bad code or
 * a failed start they restore the send button's look and enable it again. The change-phone button
 * returns to AlredyRegistered.
 */
package net.priratix.eeventtii.ui.general;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.handlers.BackGroundProccessing;
import net.priratix.eeventtii.pojos.SMS;

public class SmsVerfication extends AppCompatActivity {

    EditText smsET;
    Button send,change_phone;
    TextView phone_text;
    /**
     * Last code parsed from the field, or 0 after a failed parse.
     */
    int sms_code;
    SharedPreferences userCredentials;
    String phone,result;
    /**
     * Operation code passed to BackGroundProccessing for verification, distinct from the 1 the
     * registration screen passes.
     */
    private int operation_code = 2;
    ProgressDialog progressDialog;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    SMS sms;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verfication);
        checkAndRequestPermissions();

        smsET = findViewById(R.id.sms_verifcation_code_edit_text);
        send = findViewById(R.id.sms_verifcation_send_button);
        change_phone = findViewById(R.id.change_phone);
        phone_text = findViewById(R.id.phone_text);
        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE); // 0 - for private mode
        progressDialog = new ProgressDialog(this);
        // Null when no phone was ever stored. Both submit paths re-read it and refuse to submit
        // while it is null.
        phone = userCredentials.getString("phone",null);
        phone_text.setText(getResources().getString(R.string.sms_verfy_text)+" +"+phone);

        change_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmsVerfication.this,AlredyRegistered.class);
                // With CLEAR_TOP, an AlredyRegistered instance already in the task is reused and
                // the screens above it are dropped; finish also closes this screen, so Back does
                // not lead here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                // Re-read on each press, so the submission uses the current stored value rather
                // than the one shown in onCreate.
                phone = userCredentials.getString("phone",null);

                try{
                    // On a parse failure sms_code is reset to 0, which fails the length check below.
                    sms_code = Integer.parseInt(smsET.getText().toString());
                }catch (Exception e){
                    sms_code = 0;
                    smsET.setError("Please check your sms code!");
                }

                // The length is taken from the parsed int, so leading zeros are lost: "01234"
                // parses to 1234, four digits, and is rejected.
                if (phone!=null&&String.valueOf(sms_code).length()==5){

                    sms = new SMS(phone,sms_code);
                    try{new BackGroundProccessing(SmsVerfication.this).execute(operation_code,sms);}
                    catch (Exception e){
                        // setBackground needs API 16 (JELLY_BEAN), so older devices get the
                        // primary color instead. The same restore appears in every failure path of
                        // both submit routes.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            send.setBackground(getResources().getDrawable(R.drawable.send_button_bg));
                        } else {
                            send.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        send.setEnabled(true);
                        e.printStackTrace();
                    }
                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        send.setBackground(getResources().getDrawable(R.drawable.send_button_bg));
                    } else {
                        send.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    }
                    send.setEnabled(true);
                    smsET.setError("Please check your code and try again!");
                }
            }
        });

    }

    /**
     * Collects whichever of RECEIVE_SMS, READ_SMS and SEND_SMS are not yet granted and asks for
     * them in one request. Returns true only when all three are already granted, and false when a
     * request was made; the user's answer arrives later, not through this value.
     */
    private boolean checkAndRequestPermissions() {
        int send_sms = ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS);
        int recive_sms = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);
        int read_sms = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);


        List<String> listPermissionsNeeded = new ArrayList<>();
        if (recive_sms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECEIVE_SMS);
        }
        if (read_sms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_SMS);
        }
        if (send_sms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause, so the receiver is active only while the screen
        // is in the foreground, and each resume adds one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("otp"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // fills in and submits the verification code delivered through the "otp" broadcast
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to "otp"; the check compares ignoring case.
            if(intent.getAction()
                    .equalsIgnoreCase("otp")) {
                final String message = intent.getStringExtra("message");
                smsET.setText(message);
                phone = userCredentials.getString("phone",null);
                // String.valueOf turns a missing extra into "null", four characters, so a null
                // message takes the error branch instead of being parsed.
                if (phone!=null&&String.valueOf(message).length()==5){
                    sms = new SMS(phone, Integer.parseInt(message));
                    try{new BackGroundProccessing(SmsVerfication.this).execute(operation_code,sms);}catch (Exception e){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            send.setBackground(getResources().getDrawable(R.drawable.send_button_bg));
                        } else {
                            send.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        send.setEnabled(true);
                        e.printStackTrace();
                    }

                }
                else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        send.setBackground(getResources().getDrawable(R.drawable.send_button_bg));
                    } else {
                        send.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    }
                    send.setEnabled(true);
                    smsET.setError("Please check your code and try again!");
                }
            }
        }
    };

/**
 * Same builder as on the registration screen: the message is a string resource, OK dismisses, and
 * the dialog is returned unshown.
 */
public AlertDialog generateAlertDialog(int string, Context context) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(string);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });

    return builder.create();
}
}

/*
 * Registration form for new users. On start it shows a blurred cover image. If the "login" flag in
 * the "userCredentials" preferences is already set, it forwards to MainActivity instead. Otherwise
 * it keeps the phone field prefixed with "+249" and wires the register button. A press shows a
 * checking dialog, tests connectivity through isNetworkAvailable and validates the fields through
 * ValidateInputs, which also copies the text into the name, email and phone fields. On success it
 * passes a User built from those fields to BackGroundProccessing with operation code 1.
 */
package net.priratix.eeventtii.ui.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import net.priratix.eeventtii.R;
import net.priratix.eeventtii.extra.ImageHelper;
import net.priratix.eeventtii.handlers.BackGroundProccessing;
import net.priratix.eeventtii.pojos.User;
import net.priratix.eeventtii.ui.MainActivity;

public class Registration extends AppCompatActivity {

    EditText usernameET, emailET, phoneET;
    /**
     * Written by ValidateInputs on every call; the register handler reads them only after a
     * passing validation, so they hold the text from that press.
     */
    String name, email, phone;
    Button register;
    Button already_registered;
    ImageView cover;
    SharedPreferences userCredentials;
    SharedPreferences.Editor userCredentialsEditor;
    /**
     * Non-cancelable "checking inputs" dialog, shown at the start of every register press and
     * dismissed on each of its three outcomes.
     */
    AlertDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        usernameET = findViewById(R.id.username);
        emailET = findViewById(R.id.email_address);
        phoneET = findViewById(R.id.mobile_number);
        register = findViewById(R.id.registration_button);
        already_registered = findViewById(R.id.already_regirstered_button);
        cover = findViewById(R.id.cover);
        Bitmap bitmap_cover = BitmapFactory.decodeResource(getResources(),
                R.drawable.background);
        Bitmap blurredBitmap = ImageHelper.blurRenderScript(this, bitmap_cover, 25);
        cover.setImageBitmap(blurredBitmap);

        userCredentials = getSharedPreferences("userCredentials", MODE_PRIVATE); // 0 - for private mode

        userCredentialsEditor = userCredentials.edit();


        dialog = generateAlertDialog(R.string.checking_inputs,this);
        dialog.setCancelable(false);

        already_registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Registration.this,AlredyRegistered.class);
                startActivity(intent);
            }
        });


        // A stored "login" of true sends the user straight on, and finish removes this form so
        // Back does not return to it.
        if (userCredentials.getBoolean("login", false)) {

            Intent mainActivity = new Intent(this, MainActivity.class);
            startActivity(mainActivity);
            finish();
        } else {

            // Must be set on this branch because the register handler's toast and no-internet
            // dialog use it, and nothing else assigns it.
            context = this;
            phoneET.setText("+249");

            // keep the country prefix in front of the number
            phoneET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit that breaks the prefix, e.g. deleting the last "9" to leave "+24",
                    // resets the field to "+249". That setText fires this watcher again, but the
                    // new text passes the check, so it does not loop.
                    if (!s.toString().startsWith("+249")){
                        phoneET.setText("+249");
                    }
                }
            });


            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                    // Blocks a second submission while this press is handled; each failure branch
                    // below enables the button again.
                    register.setEnabled(false);
                    register.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                    // This call already runs the full validation, setting field errors and
                    // refreshing name, email and phone; the check below runs it again on the same
                    // text.
                    Log.d("inputs", String.valueOf(ValidateInputs()));

                    if (isNetworkAvailable()) {

                        if (ValidateInputs()) {

                            // phone is "+249" plus nine more characters, 13 in all; substring(1)
                            // drops the leading "+", so the User gets the 12 characters starting
                            // with "249".
                            User user = new User(name, phone.substring(1), email);
                            dialog.dismiss();
                            try {
                                new BackGroundProccessing(Registration.this).execute(1, user);
                            } catch (Exception e) {
                                register.setEnabled(true);
                                e.printStackTrace();
                            }
                        }else {
                            dialog.dismiss();
                            register.setEnabled(true);
                            Toast.makeText(context, "Please check your data", Toast.LENGTH_SHORT).show();

                        }

                    } else {
                        dialog.dismiss();
                        register.setEnabled(true);
                        generateAlertDialog(R.string.check_internet_connection,context).show();
                    }


                }
            });



        }


    }



    /**
     * Checks every field without stopping at the first failure, so each bad field shows its own
     * error at once; returns true only when all three pass.
     */
    private boolean ValidateInputs() {


        boolean name_result = true;
        boolean email_result = true;
        boolean phone_result = true;

        name = usernameET.getText().toString();
        email = emailET.getText().toString();
        phone = phoneET.getText().toString();

        if (name.isEmpty()) {
            usernameET.setError(getResources().getString(R.string.you_need_to_fillout_this_field));
            name_result = false;
        }
        if (email.isEmpty()) {
            emailET.setError(getResources().getString(R.string.you_need_to_fillout_this_field));
            email_result = false;
        }
        // Exactly 13 characters: the 4-character "+249" prefix plus nine more. Only the length is
        // tested, not whether they are digits.
        if (phone.isEmpty()||phone.length()!=13) {
            phoneET.setError(getResources().getString(R.string.you_need_to_fillout_this_field));
            phone_result = false;
        }
        // Only non-empty emails reach this check, so an empty one keeps the fill-out error, while
        // text without "@", e.g. "name.example", gets the missing-"@" message.
        if (!email.isEmpty() && !email.contains("@")){
            emailET.setError(getResources().getString(R.string.email_must_containt_hat));
            email_result =  false;
        }
        if (name_result == false || email_result == false || phone_result == false) {
            return false;
        } else {

            return true;
        }
    }



    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; otherwise the network must also report itself
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    Context context;

    /**
     * Builds the dialog without showing it; the message comes from a string resource and OK only
     * dismisses it, so callers call show or adjust it first.
     */
    public AlertDialog generateAlertDialog(int string,Context context) {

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

    public Context getContext(){
        return this;
    }

}

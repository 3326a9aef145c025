package net.priratix.eeventtii.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import net.priratix.eeventtii.AppConfig;

/**
 * Small helpers shared by the screens. The constructor only keeps the context: MainActivity builds
 * one in its own constructor, before the activity has a base context.
 */
public class Utility {

    private Context context;

    public Utility(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The host part of AppConfig.URL, so that "http://" + getSERVER_IP() + "/eventor/x.php" is
     * AppConfig.URL + "x.php", e.g. "203.0.113.23:9090/html/android".
     */
    public String getSERVER_IP() {
        return AppConfig.URL.substring("http://".length(), AppConfig.URL.indexOf("/eventor/"));
    }

    /**
     * The string parameter is a string resource id. The caller decides when to show the dialog. OK
     * only dismisses it.
     */
    public AlertDialog generateAlertDialog(int string) {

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

/*
 * Turns the camera into a QR scanner and shows each decoded attender as a dialog. The scanner runs
 * only between onResume and onPause. After a code is read, handleResult splits the text into phone
 * and name and shows them. Scanning starts again only when that dialog is dismissed. The camera
 * permission is requested once in onCreate if it is not yet granted.
 */
package net.priratix.eeventtii.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import net.priratix.eeventtii.R;

/**
 * QR scanner for the attenders' codes made by ViewBarcode (phone + "\n" + name). Each scan shows
 * the attender's name and phone; scanning goes on once the dialog is closed.
 */
public class AttendEvent extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code passed with the camera permission request so its result can be told apart from
     * other requests.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before startCamera on every resume so the first decoded frame already
        // has a receiver.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping in onPause frees the camera while the activity is not in front; onResume
        // reopens it.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // ViewBarcode's text: the phone on the first line, the name on the second
        String[] lines = result.getText().split("\n", 2);
        String phone = lines[0];
        // Text with no newline is taken as a phone alone, with an empty name.
        String name = lines.length > 1 ? lines[1] : "";

        AlertDialog.Builder builder = new AlertDialog.Builder(AttendEvent.this);
        builder.setTitle(getString(R.string.attender))
                .setMessage(name + "\n" + phone)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        scannerView.resumeCameraPreview(AttendEvent.this);
                    }
                });
        builder.create().show();
    }
}

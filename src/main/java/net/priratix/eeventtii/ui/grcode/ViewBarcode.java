/*
 * Draws the user's QR code from the "phone" and "name" extras and shows the name under it. ZXing
 * encodes the text into a bit matrix, which is copied pixel by pixel into a black-and-white
 * Bitmap.
 */
package net.priratix.eeventtii.ui.grcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

import net.priratix.eeventtii.R;

/**
 * Shows the user's QR code: the text phone + "\n" + name, which AttendEvent reads back.
 */
public class ViewBarcode extends AppCompatActivity {

    /**
     * The requested size in pixels for both sides. The bitmap is sized from the returned matrix,
     * not from this constant.
     */
    private static final int QR_SIZE = 500;

    ImageView qr_code;
    TextView qr_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_barcode);

        qr_code = findViewById(R.id.qr_code);
        qr_name = findViewById(R.id.qr_name);

        String phone = getIntent().getStringExtra("phone");
        String name = getIntent().getStringExtra("name");

        qr_name.setText(name);

        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets names outside Latin-1 survive encoding and come back intact in
            // AttendEvent.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The newline separator is what AttendEvent splits on, so the phone must come first.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(phone + "\n" + name,
                    BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order, as setPixels expects with stride width: with width 500, the
                    // module at x 3, y 2 goes to index 2*500+3 = 1003.
                    pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qr_code.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Full-screen viewer for one image whose URL comes from the intent extra "image_url". Picasso
 * shows a placeholder drawable until the image loads, and pinch gestures on the screen zoom the
 * view through ScaleListener.
 */
package net.priratix.eeventtii.ui.general;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import net.priratix.eeventtii.R;

public class ImageViewer extends AppCompatActivity {
    ImageView image;
    String image_url;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Cumulative zoom, kept between 0.1 and 10, where 1 is the original size.
     */
    private float mScaleFactor = 1.f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        image = findViewById(R.id.image);
        image_url = getIntent().getStringExtra("image_url");
        Picasso.with(ImageViewer.this).load(image_url).placeholder(R.drawable.event_dis).into(image);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mScaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each step multiplies by the gesture's relative change, so steps of 1.5 then 2.0 give
            // 3.0. Values past the bounds are clamped, e.g. 8 × 1.5 = 12 becomes 10.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f,
                    Math.min(mScaleFactor, 10.0f));
            image.setScaleX(mScaleFactor);
            image.setScaleY(mScaleFactor);
            return true;
        }
    }
}

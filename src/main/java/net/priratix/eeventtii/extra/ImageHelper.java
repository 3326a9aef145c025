package net.priratix.eeventtii.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Bitmap helpers: a RenderScript blur for the screen covers and a resize that keeps the ratio.
 */
public class ImageHelper {

    /**
     * Blurs a copy of the bitmap with RenderScript's intrinsic blur (radius 1 to 25). Where
     * RenderScript cannot run, the bitmap is returned as it is, unblurred.
     */
    public static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) {
        try {
            Bitmap bitmap = smallBitmap.copy(Bitmap.Config.ARGB_8888, true);

            RenderScript renderScript = RenderScript.create(context);
            Allocation blurInput = Allocation.createFromBitmap(renderScript, bitmap);
            Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                    Element.U8_4(renderScript));
            blur.setInput(blurInput);
            blur.setRadius(radius);
            blur.forEach(blurOutput);

            blurOutput.copyTo(bitmap);
            blur.destroy();
            blurInput.destroy();
            blurOutput.destroy();
            renderScript.destroy();

            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return smallBitmap;
        }
    }

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping the width to height ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}

package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK MapView. It does no rendering: no tiles, no network, no
 * access token. It is a plain FrameLayout (inflatable from XML) whose getMapAsync hands over a
 * {@link MapboxMap} on the main looper. Each marker added to the map is a child ImageView with
 * its icon, bottom-centred at a linear projection of its position around the camera target
 * (512 * 2^zoom pixels per 360 degrees, latitude growing upwards). A click on a marker view calls
 * the map's OnMarkerClickListener; a click on the map elsewhere calls its OnMapClickListener with
 * the LatLng under the touch point (the centre for a click without a touch).
 */
public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final Map<View, Marker> markerViews = new LinkedHashMap<>();
    private float touchX = -1;
    private float touchY = -1;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    void addMarkerView(final Marker marker) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(marker.getIcon().getResourceId());
        view.setContentDescription(marker.getTitle());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapboxMap.onMarkerClick(marker);
            }
        });
        markerViews.put(view, marker);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private double scale() {
        return 512 * Math.pow(2, mapboxMap.zoom) / 360;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<View, Marker> entry : markerViews.entrySet()) {
            View view = entry.getKey();
            LatLng position = entry.getValue().getPosition();
            int x = (int) Math.round((position.getLongitude() - mapboxMap.target.getLongitude()) * scale() + getWidth() / 2.0);
            int y = (int) Math.round(getHeight() / 2.0 - (position.getLatitude() - mapboxMap.target.getLatitude()) * scale());
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            view.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        float x = touchX < 0 ? getWidth() / 2f : touchX;
        float y = touchY < 0 ? getHeight() / 2f : touchY;
        touchX = -1;
        touchY = -1;
        mapboxMap.onMapClick(new LatLng(
                mapboxMap.target.getLatitude() - (y - getHeight() / 2.0) / scale(),
                mapboxMap.target.getLongitude() + (x - getWidth() / 2.0) / scale()));
        return true;
    }
}

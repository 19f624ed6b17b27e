// Stand-in for the Google Maps add-on (not served by any registry): a plain view that keeps a centre,
// a zoom level and the satellite flag, and draws them as text on a solid background (no map tiles).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite = false;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(32);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * No zoom controls here, unlike the add-on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * Loads no tiles here, unlike the add-on.
     */
    public void preLoad() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Satellite view is dark green with white text, map view light grey with black text.
        canvas.drawColor(satellite ? Color.rgb(0, 70, 30) : Color.rgb(225, 225, 215));
        paint.setColor(satellite ? Color.WHITE : Color.BLACK);
        canvas.drawText("Map " + center + " zoom " + zoom, 16, 48, paint);
    }
}

// Stand-in for the Google Maps add-on (not served by any registry): moves the centre and zoom of its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Jumps at once here; the add-on animates the pan.
     */
    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
        mapView.invalidate();
    }
}

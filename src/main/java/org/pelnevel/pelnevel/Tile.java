package org.pelnevel.pelnevel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Web Mercator map tile, computed as the SDK's com.pelnevel.appanalyzer.Tile computes it: the id
 * packs x into the high 32 bits and y into the low 32 bits. Locations use the SDK's fixed zoom
 * 17.5; an id from the zoom_tiles table comes with the zoom it was computed at.
 */
class Tile {
    // Must stay equal to the SDK's zoom, or the ids would not match the ones in its database.
    private static final double ZOOM = 17.5;

    private final double zoom;
    private final long tileId;
    private final int x;
    private final int y;

    Tile(double lat, double lng) {
        this.zoom = ZOOM;
        double latitudeRadians = Math.toRadians(lat);
        double n = Math.pow(2, zoom);
        x = (int) Math.floor((lng + 180) / 360 * n);
        y = (int) Math.floor((1 - Math.log(Math.tan(latitudeRadians) + 1 / Math.cos(latitudeRadians)) / Math.PI) / 2 * n);
        tileId = (long) x << 32 | y;
    }

    Tile(long tileId, double zoom) {
        this.zoom = zoom;
        this.tileId = tileId;
        x = (int) (tileId >> 32);
        y = (int) tileId;
    }

    long getTileId() {
        return tileId;
    }

    /**
     * The four corners, clockwise from the north-west one.
     */
    List<LatLng> getPolygonCoordinates() {
        List<LatLng> corners = new ArrayList<>();
        corners.add(corner(x, y));
        corners.add(corner(x + 1, y));
        corners.add(corner(x + 1, y + 1));
        corners.add(corner(x, y + 1));
        return corners;
    }

    private LatLng corner(int cornerX, int cornerY) {
        double n = Math.pow(2, zoom);
        double lng = cornerX / n * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cornerY / n))));
        return new LatLng(lat, lng);
    }

    @Override
    public String toString() {
        return "Tile{" +
                "tileId=" + tileId +
                ", zoom=" + zoom +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}

package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.List;

public class TileTest {

    /**
     * The app looks up the SDK's rows by tile id, so both must give a location the same id.
     */
    @Test
    public void tileIdOfALocationIsTheSdksTileId() throws Exception {
        Method sdkTileId = Class.forName("com.pelnevel.appanalyzer.Tile").getDeclaredMethod("calculateTileId", double.class, double.class);
        sdkTileId.setAccessible(true);
        double[][] locations = {{60.1699, 24.9384}, {-33.8688, 151.2093}, {40.7128, -74.0060}};
        for (double[] location : locations) {
            assertEquals(sdkTileId.invoke(null, location[0], location[1]), new Tile(location[0], location[1]).getTileId());
        }
    }

    @Test
    public void polygonOfATileIdEnclosesTheLocationItCameFrom() {
        double lat = 60.1699;
        double lng = 24.9384;
        List<LatLng> corners = new Tile(new Tile(lat, lng).getTileId(), 17.5).getPolygonCoordinates();
        assertEquals(4, corners.size());
        LatLng northWest = corners.get(0);
        LatLng southEast = corners.get(2);
        assertTrue(northWest.latitude >= lat && lat > southEast.latitude);
        assertTrue(northWest.longitude <= lng && lng < southEast.longitude);
        // A tile at zoom 17.5 is a few hundred metres across.
        assertTrue(southEast.longitude - northWest.longitude < 0.005);
    }
}

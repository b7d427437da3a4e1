/*
 * Converts between latitude/longitude and tiles of a Web Mercator grid at a fixed zoom of 17.5,
 * and packs a tile's x and y into one long id, x in the high 32 bits and y in the low 32.
 * Constructors take an id (as a long or a decimal string), tile coordinates or a point. From an id
 * or x/y they compute the tile's centre; from a point they find the tile that contains it.
 */
package com.pelnevel.appanalyzer;

public class Tile {
    private double lat;
    private double lng;
    private int x;
    private int y;

    // IMPORTANT! We cannot change this, because it would create a whole new set of tile ids!
    private static final double ZOOM = 17.5;

    private long tileId;

    public Tile(String tileIdStr) {
        tileId = Long.parseLong(tileIdStr);
        calculateLatLon();
    }
    public Tile(long tileId) {
        this.tileId = tileId;
        calculateLatLon();
    }

    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
        tileId = createTileId();
        calculateLatLon();
    }

    public Tile(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        calculateTileId();
    }

    /**
     * Keeps the given position as it is; only x and y are recovered from the id.
     */
    public Tile(long tileId, double lat, double lng) {
        this.tileId = tileId;
        this.lat = lat;
        this.lng = lng;
        extractXY();
    }

    public long getTileId() {
        return tileId;
    }
    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Takes the corners at (x, y) and (x+1, y+1) and uses their midpoint; y grows southward, so br
     * holds the lower latitude and the higher longitude.
     */
    private void calculateLatLon() {
        extractXY();

        double n = Math.pow(2, ZOOM);
        double[] tl = calculateLatLong(x, y, n);
        double[] br = calculateLatLong(x + 1, y + 1, n);

        lat = br[0] - ((br[0] - tl[0]) / 2.0);
        lng = br[1] - ((br[1] - tl[1]) / 2.0);
    }

    /**
     * At ZOOM 17.5, n = 2^17.5 ≈ 185363.8 tiles per axis, so longitude 0 gives x = floor(180 / 360
     * × n) = 92681.
     */
    private void calculateTileId() {
        double latitude_radians = Math.toRadians(lat);

        // Calculate the number of tiles along one axis at the given zoom level
        double n = Math.pow(2, ZOOM);

        // Calculate the x tile coordinate
        x = (int)Math.floor((lng + 180) / 360 * n);

        // Calculate the y tile coordinate
        y = (int)Math.floor((1 - Math.log(Math.tan(latitude_radians) + 1 / Math.cos(latitude_radians)) / Math.PI) / 2 * n);

        tileId = createTileId();
    }

    private long createTileId() {
        return (long)x << 32 | y;
    }

    /**
     * Recovers x from the upper 32 bits and y from the lower 32, each read as a signed int; for
     * example (92681L << 32) | 50000 gives x 92681 and y 50000.
     */
    private void extractXY() {
        long xl = this.tileId;

            xl >>= 32;
        long last = this.tileId;
        if ((last & 1L<<31) != 0) {
            last |= 0xffffffff_00000000L;
        }
        else
            last &= 0x00000000_ffffffffL;
        if ((xl & 1L<<31) != 0) {
            xl |= 0xffffffff_00000000L;
        }
        x = (int)xl;
        y = (int)last;
    }


    /**
     * Returns {latitude, longitude} of the tile's north-west corner: longitude grows linearly with
     * x, and latitude follows the inverse Mercator formula in y.
     */
    private double[] calculateLatLong(int x, int y, double n) {
        double minLng = (double)x / n * 360.0 - 180.0;
        double maxLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        return new double[]{maxLat, minLng};
    }

    public static long calculateTileId(double lat, double lng) {
        return calculateTileId(lat, lng, ZOOM);
    }

    /**
     * Same calculation as the instance method but for any zoom and without an object; ids built at
     * another zoom do not match those made with ZOOM.
     */
    public static long calculateTileId(double lat, double lng, double zoom) {
        double latitude_radians = Math.toRadians(lat);

        // Calculate the number of tiles along one axis at the given zoom level
        double n = Math.pow(2, zoom);

        // Calculate the x tile coordinate
        int x = (int)Math.floor((lng + 180) / 360 * n);

        // Calculate the y tile coordinate
        int y = (int)Math.floor((1 - Math.log(Math.tan(latitude_radians) + 1 / Math.cos(latitude_radians)) / Math.PI) / 2 * n);

        return (long)x << 32 | y;
    }

}

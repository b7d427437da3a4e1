/*
 * Maps a channel number to a band name for LTE, 3G and 2G by scanning band tables stored as JSON
 * assets. loadBandArrays fills all three static tables from a Context. Each lookup falls back to
 * loading its own table while it is still null, so once a table is loaded the whole process shares
 * it. Each lookup walks its table in file order and returns the name of the first entry whose
 * inclusive range contains the number, or null when nothing matches or anything fails.
 */
package org.pelnevel.pelnevel;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BandCalculator {

    /**
     * Static caches of each asset's "bands" array. They stay null until a load succeeds, and every
     * lookup reads them.
     */
    private static JSONArray threeGBandsArray;
    private static JSONArray twoGBandsArray;
    private static JSONArray lteBandsArray;


    private BandCalculator() {
    }


    /**
     * Each table loads in its own try block, so a missing or malformed asset leaves only that
     * field null while the other two still load. These failures are swallowed without logging.
     */
    public static void loadBandArrays(Context context) {
        try {
            lteBandsArray = loadBandsJson("jsons/lte.json", context);
        } catch (Exception e) {
        }

        try {
            threeGBandsArray = loadBandsJson("jsons/3g.json", context);
        } catch (Exception e) {
        }

        try {
            twoGBandsArray = loadBandsJson("jsons/2g.json", context);
        } catch (Exception e) {
        }
    }


    /**
     * Passes a null context, so this overload can only use a table that is already loaded;
     * otherwise it returns null.
     */
    public static String lteBand(double number) {
        return lteBand(number, null);
    }

    // @parameter context might not be really used. Function depends on loadBandArrays being called somewhere before
    public static String lteBand(double number, Context context) {
        try {
            // A reload is attempted only with a non-null context. When both the table and the
            // context are null, the length() call below throws, and the catch turns that into a
            // null result.
            if (lteBandsArray == null && context != null) {
                lteBandsArray = loadBandsJson("jsons/lte.json", context);
            }

            int i;

            for (i = 0; i < lteBandsArray.length(); i++) {

                JSONObject item = (JSONObject) lteBandsArray.get(i);
                // Bounds go through String.valueOf before parsing, so an entry may store them as
                // JSON numbers or as numeric strings. A non-numeric bound throws and ends the
                // whole lookup with null rather than skipping that entry.
                double low = Double.parseDouble(String.valueOf(item.get("NDL_Min")));
                double high = Double.parseDouble(String.valueOf(item.get("NDL_Max")));

                // Both ends are inclusive and the first matching entry wins, so with entries 100
                // to 200 and 200 to 300 the number 200 returns the first entry's name.
                if (number >= low && number <= high) {

                    return String.valueOf(item.get("name"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String threeGBand(double number) {
        return threeGBand(number, null);
    }

    // @parameter context might not be really used. Function depends on loadBandArrays being called somewhere before
    public static String threeGBand(double number, Context context) {
        try {
            // Reloads whenever the table is null, even with a null context. In that case
            // getAssets() on null throws inside loadBandsJson, and the catch makes the lookup
            // return null.
            if (threeGBandsArray == null) {
                threeGBandsArray = loadBandsJson("jsons/3g.json", context);
            }

            int i;

            for (i = 0; i < threeGBandsArray.length(); i++) {
                JSONObject item = (JSONObject) threeGBandsArray.get(i);
                double low = Double.parseDouble(String.valueOf(item.get("low")));
                double high = Double.parseDouble(String.valueOf(item.get("high")));

                if (number >= low && number <= high) {
                    return String.valueOf(item.get("name"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String twoGBand(double number) {
        return twoGBand(number, null);
    }

    // @parameter context might not be really used. Function depends on loadBandArrays being called somewhere before
    public static String twoGBand(double number, Context context) {
        try {
            if (twoGBandsArray == null) {
                twoGBandsArray = loadBandsJson("jsons/2g.json", context);
            }

            int i;

            for (i = 0; i < twoGBandsArray.length(); i++) {
                JSONObject item = (JSONObject) twoGBandsArray.get(i);
                double low = Double.parseDouble(String.valueOf(item.get("low")));
                double high = Double.parseDouble(String.valueOf(item.get("high")));

                if (number >= low && number <= high) {
                    return String.valueOf(item.get("name"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole asset into one buffer, decodes it as UTF-8 and expects a top-level object
     * whose "bands" value is an array. Any other shape throws, and every caller catches that.
     */
    private static JSONArray loadBandsJson(String file, Context context) throws IOException, JSONException {
        AssetManager manager = context.getAssets();
        InputStream stream = manager.open(file);
        int size = stream.available();
        byte[] buffer = new byte[size];
        stream.read(buffer);
        stream.close();
        String json = new String(buffer, "UTF-8");
        JSONObject object = new JSONObject(json);
        return (JSONArray) object.get("bands");
    }
}

/*
 * Looks up an operator's name by MCC and MNC in a JSON asset that lists operators, caching each
 * answer in a static map keyed "mcc-mnc". A cache miss streams the asset with JsonReader and stops
 * at the first matching entry. A pair missing from the list yields "", and that empty answer is
 * cached too. A read or parse failure returns "" without caching, so the next call tries again.
 */
package org.pelnevel.pelnevel;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class MccMnc {
    private static final String MCC_NNC_JSON_FILE = "jsons/mcc-mnc-list.json";
    private static final String TAG = "MccMnc";
    private static final HashMap<String, String> operatorNames = new HashMap<>();

    public static String getOperatorName(Context context, String mcc, String mnc) {
        String key = mcc + "-" + mnc;
        String savedName = operatorNames.get(key);

        // Because misses store "", a non-null hit can be the empty string, and it is returned
        // without rereading the asset.
        if (savedName != null) {
            return savedName;
        }

        JsonReader reader = null;
        try {
            InputStream inputStream = context.getAssets().open(MCC_NNC_JSON_FILE);
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            String result = readOperatorName(reader, mcc, mnc);
            operatorNames.put(key, result);
            return result;
        } catch (Exception e) {
            Log.w(TAG, e.toString());

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }



    /**
     * Expects a top-level array of objects. Fields may come in any order, unknown fields are
     * skipped and missing ones stay "", so a match needs both codes to equal the arguments as
     * strings.
     */
    private static String readOperatorName(JsonReader reader, String mcc, String mnc) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {

            reader.beginObject();

            String currentMcc = "";
            String currentMnc = "";
            String operatorName = "";

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "mcc":
                        currentMcc = reader.nextString();
                        break;
                    case "mnc":
                        currentMnc = reader.nextString();
                        break;
                    case "operator":
                        operatorName = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            // Returning here leaves the array unfinished, which works because the caller closes
            // the reader.
            if (currentMcc.equals(mcc) && currentMnc.equals(mnc)) {
                return operatorName;
            }
        }
        reader.endArray();

        return "";
    }
}

/*
 * Collects CombinedResultRow objects in insertion order and serialises them as one JSON array,
 * converting each row through its own toJSONObject.
 */
package com.pelnevel.appanalyzer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CombinedResult {
    List<CombinedResultRow> rows = new ArrayList<>();

    public void addRow(CombinedResultRow row) {
        rows.add(row);
    }

    /**
     * Returns the live list, so changes made by the caller show up in later JSON output.
     */
    List<CombinedResultRow> getRows() {
        return rows;
    }

    JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (CombinedResultRow row : rows) {
            jsonArray.put(row.toJSONObject());
        }
        return jsonArray;
    }

    String toJSONString() {
        return toJSONArray().toString();
    }
}

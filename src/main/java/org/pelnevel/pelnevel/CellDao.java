/*
 * Storage contract for Cell rows: single and bulk insert, delete, and lookup by network codes and
 * cell identity.
 */
package org.pelnevel.pelnevel;

public interface CellDao {

    void insert(Cell Cell);

    void insertAll(Cell... CellPoints);

    void delete(Cell CellPoint);

    Cell find( String mcc, String mnc, long cell_id, int lac);
}

/*
 * Receives one batch of CellStatus readings per call from its caller.
 */
package org.pelnevel.pelnevel;

import java.util.List;

public interface MeasurementReporter {
    void reportCellStatus(List<CellStatus> cellStatus);
}

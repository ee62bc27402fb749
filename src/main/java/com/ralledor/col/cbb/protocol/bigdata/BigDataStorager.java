package com.ralledor.col.cbb.protocol.bigdata;

import java.io.IOException;
import java.util.Map;

/**
 * Storage of a caller, that the rows of a table walk are appended to one by one.
 */
public interface BigDataStorager {
    /**
     * @param row {mibName, mibValue} of one row, with its index under "mibIndex"
     * @throws IOException if the row cannot be stored
     */
    void append(Map<String, String> row) throws IOException;

    /**
     * Drop every row appended so far.
     */
    void clear();
}

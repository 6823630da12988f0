// Stand-in for Spire.XLS's CellRange (e-iceblue, com.spire.xls), written for this project.
package com.spire.xls;

/**
 * One found cell; row and column are 1-based.
 */
public class CellRange {

    private final int row;

    private final int column;

    CellRange(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}

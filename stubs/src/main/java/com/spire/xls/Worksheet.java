// Stand-in for Spire.XLS's Worksheet (e-iceblue, com.spire.xls), written for this project over Apache POI.
package com.spire.xls;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.util.ArrayList;
import java.util.List;

public class Worksheet {

    private final Sheet sheet;

    Worksheet(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Finds every text cell whose value contains {@code text}, row by row, left to right.
     * Cells holding a formula are matched on their cached text result. The two flags are
     * accepted for the caller's sake and do not change the search.
     */
    public CellRange[] findAllString(String text, boolean formula, boolean formulaValue) {
        List<CellRange> found = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return new CellRange[0];
        }
        for (Row row : sheet) {
            for (Cell cell : row) {
                String value = textOf(cell);
                if (value != null && value.contains(text)) {
                    found.add(new CellRange(cell.getRowIndex() + 1, cell.getColumnIndex() + 1));
                }
            }
        }
        return found.toArray(new CellRange[0]);
    }

    private static String textOf(Cell cell) {
        if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue();
        }
        if (cell.getCellType() == CellType.FORMULA && cell.getCachedFormulaResultType() == CellType.STRING) {
            return cell.getStringCellValue();
        }
        return null;
    }
}

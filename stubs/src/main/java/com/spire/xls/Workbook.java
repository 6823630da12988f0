// Stand-in for Spire.XLS's Workbook (e-iceblue, com.spire.xls), written for this project over Apache POI.
package com.spire.xls;

import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Workbook {

    private final WorksheetsCollection worksheets = new WorksheetsCollection();

    /**
     * Loads an .xlsx or .xls file fully into memory; the file is not kept open.
     */
    public void loadFromFile(String fileName) {
        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            org.apache.poi.ss.usermodel.Workbook poiWorkbook = WorkbookFactory.create(in);
            worksheets.clear();
            for (int i = 0; i < poiWorkbook.getNumberOfSheets(); i++) {
                worksheets.add(new Worksheet(poiWorkbook.getSheetAt(i)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot load workbook " + fileName, e);
        }
    }

    public WorksheetsCollection getWorksheets() {
        return worksheets;
    }
}

/*
 * Splits the .xlsx files in one directory into batches of filesPerWorkbook and merges each batch
 * into a new workbook. mergeExcelFiles finds and batches the files, createWorkbook stacks the
 * first sheet of each file into one sheet, and saveWorkbook writes it as <fileName>_<n>.xlsx in
 * outputDirectoryPath. Cell values are copied as text, so types, formulas and styles are not
 * carried over.
 */
package com.quanovio.filedownload.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelMergerNew {
    /**
     * Batch size; it must be positive for the batch arithmetic in mergeExcelFiles to give sensible
     * ranges.
     */
    private int filesPerWorkbook;
    private String outputDirectoryPath;

    public ExcelMergerNew(int filesPerWorkbook, String outputDirectoryPath) {
        this.filesPerWorkbook = filesPerWorkbook;
        this.outputDirectoryPath = outputDirectoryPath;
    }

    public void mergeExcelFiles(String directoryPath ,String fileName) {
        File directory = new File(directoryPath);
        if (!directory.isDirectory()) {
            System.out.println("Invalid directory path.");
            return;
        }

        // The suffix match ignores case, so ".XLSX" also qualifies; File.listFiles guarantees no
        // order, so which files share a batch can vary.
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".xlsx"));
        if (files == null || files.length == 0) {
            System.out.println("No Excel files found in the directory.");
            return;
        }

        List<File> fileList = new ArrayList<>();
        for (File file : files) {
            fileList.add(file);
        }

        int fileCount = fileList.size();
        // For example, 7 files with 3 per workbook gives ceil(2.33) = 3 workbooks, covering index
        // ranges [0,3), [3,6) and [6,7).
        int workbookCount = (int) Math.ceil((double) fileCount / filesPerWorkbook);

        for (int i = 0; i < workbookCount; i++) {
            int startIndex = i * filesPerWorkbook;
            int endIndex = Math.min((i + 1) * filesPerWorkbook, fileCount);
            List<File> workbookFiles = fileList.subList(startIndex, endIndex);

            Workbook workbook = createWorkbook(workbookFiles);
            // Output numbering is 1-based, so a fileName of "report" gives report_1.xlsx,
            // report_2.xlsx and so on.
            String outputFileName = String.format(fileName + "_%d.xlsx", (i + 1));
            String outputFilePath = String.format("%s/%s", outputDirectoryPath, outputFileName);

            saveWorkbook(workbook, outputFilePath);
        }

        System.out.println("Excel files merged successfully.");
    }

    private Workbook createWorkbook(List<File> files) {
        // A streaming workbook keeps the memory used by large merged outputs bounded.
        Workbook workbook = new SXSSFWorkbook();
        Sheet sheet = workbook.createSheet();

        // Runs across all files in the batch, so each file's rows follow directly after the
        // previous file's rows.
        int rowIndex = 0;

        for (File file : files) {
            Workbook sourceWorkbook = null;
            try {
                sourceWorkbook = WorkbookFactory.create(file);
            } catch (IOException e) {
                System.out.println(String.format("Error opening file: %s", file.getName()));
                // A file that cannot be opened is skipped and the rest of the batch is still
                // merged.
                continue;
            }

            Sheet sourceSheet = sourceWorkbook.getSheetAt(0);
            // getLastRowNum is the zero-based index of the last row, so the loop below uses <= to
            // include it.
            int rowCount = sourceSheet.getLastRowNum();

            for (int i = 0; i <= rowCount; i++) {
                Row sourceRow = sourceSheet.getRow(i);
                // A target row is created even when the source row is missing, so blank rows keep
                // their place in the output.
                Row targetRow = sheet.createRow(rowIndex++);

                if (sourceRow != null) {
                    // getLastCellNum is one past the last cell index, or -1 for an empty row,
                    // which skips the loop.
                    int cellCount = sourceRow.getLastCellNum();

                    for (int j = 0; j < cellCount; j++) {
                        if (sourceRow.getCell(j) != null) {
                            // toString writes the displayed text of the cell, so a number becomes
                            // a string cell.
                            targetRow.createCell(j).setCellValue(sourceRow.getCell(j).toString());
                        }
                    }
                }
            }

            try {
                sourceWorkbook.close();
            } catch (IOException e) {
                System.out.println(String.format("Error closing file: %s", file.getName()));
            }
        }

        return workbook;
    }

    /**
     * The workbook is closed right after it is written, so it cannot be used again after this
     * call.
     */
    private void saveWorkbook(Workbook workbook, String filePath) {
        try {
            FileOutputStream outputStream = new FileOutputStream(filePath);
            workbook.write(outputStream);
            outputStream.close();
            workbook.close();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error saving file: %s", filePath), e);
        }
    }

}

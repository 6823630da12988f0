/*
 * Appends the rows of several .xlsx files into one sheet of a new streaming workbook and saves it
 * to targetFilePath. copyHeader copies row 0 of the first file, both its text and a cloned style.
 * copyData then appends rows 1 onward of every file in list order, the first file included. Only
 * string and numeric values are carried over.
 */
package com.quanovio.filedownload.core.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 合并Excel进行处理大量数据
 * */
public class SXSSFExcelMergeUtil {
    private static final Logger log = LoggerFactory.getLogger(SXSSFExcelMergeUtil.class);

    /**
     * An empty list fails at get(0) with IndexOutOfBoundsException, which is not wrapped.
     */
    public static void mergeExcelFiles(List<String> filePaths, String targetFilePath) {
        SXSSFWorkbook targetWorkbook = new SXSSFWorkbook();
        try {
            Sheet targetSheet = targetWorkbook.createSheet();

            // 复制表头部分
            try (FileInputStream firstFileInputStream = new FileInputStream(filePaths.get(0));
                 Workbook firstWorkbook = new XSSFWorkbook(firstFileInputStream)) {
                copyHeader(firstWorkbook.getSheetAt(0), targetSheet);
            }

            // 复制数据部分
            for (int i = 0; i < filePaths.size(); i++) {
                // Each source is fully loaded as an XSSFWorkbook and closed before the next one
                // opens; only the target streams.
                try (FileInputStream fileInputStream = new FileInputStream(filePaths.get(i));
                     Workbook workbook = new XSSFWorkbook(fileInputStream)) {
                    Sheet sourceSheet = workbook.getSheetAt(0);

                    copyData(sourceSheet, targetSheet);
                }
            }

            // 保存合并后的文件
            try (FileOutputStream targetFileOutputStream = new FileOutputStream(targetFilePath)) {
                targetWorkbook.write(targetFileOutputStream);
            }

            log.info("Excel files merged successfully.");
        } catch (IOException e) {
            // Rethrown so that the caller does not take a missing or partial file for merged.
            throw new UncheckedIOException("合并文件失败：" + targetFilePath, e);
        } finally {
            // dispose removes the temporary files SXSSF writes while streaming rows, after success
            // or failure.
            targetWorkbook.dispose();
        }
    }

    private static void copyHeader(Sheet sourceSheet, Sheet targetSheet) {
        // 复制表头行
        Row sourceHeader = sourceSheet.getRow(0);
        Row targetHeader = targetSheet.createRow(0);
        // The header row must exist and its non-null cells must hold text, since
        // getStringCellValue is called on each of them.
        for (int j = 0; j < sourceHeader.getLastCellNum(); j++) {
            Cell sourceCell = sourceHeader.getCell(j);
            Cell targetCell = targetHeader.createCell(j);
            // 复制单元格值
            if (sourceCell != null) {
                targetCell.setCellValue(sourceCell.getStringCellValue());
                // 复制单元格样式，每个表头单元格一个样式
                CellStyle sourceCellStyle = sourceCell.getCellStyle();
                // A new style is made per header cell because cloneStyleFrom copies into this
                // workbook's own style table.
                CellStyle cellStyle = targetSheet.getWorkbook().createCellStyle();
                cellStyle.cloneStyleFrom(sourceCellStyle);
                targetCell.setCellStyle(cellStyle);
            }
        }
    }

    private static void copyData(Sheet sourceSheet, Sheet targetSheet) {
        // getLastRowNum is 0 after the header, so the first file's data starts at row 1, and each
        // later file continues below the rows before it.
        int targetRowIndex = targetSheet.getLastRowNum() + 1; // Start after existing rows

        // Row 0 of every file is treated as a header and skipped.
        for (int i = 1; i <= sourceSheet.getLastRowNum(); i++) {
            Row sourceRow = sourceSheet.getRow(i);
            // Missing source rows do not advance targetRowIndex, so the gaps close up.
            if (sourceRow != null) {
                Row targetRow = targetSheet.createRow(targetRowIndex++);

                for (int j = 0; j < sourceRow.getLastCellNum(); j++) {
                    Cell sourceCell = sourceRow.getCell(j);
                    Cell targetCell = targetRow.createCell(j);

                    if (sourceCell != null) {
                        // Formula, boolean and other cell types set no value, leaving an empty
                        // cell in that column.
                        switch (sourceCell.getCellTypeEnum()) {
                            case STRING:
                                targetCell.setCellValue(sourceCell.getStringCellValue());
                                break;
                            case NUMERIC:
                                targetCell.setCellValue(sourceCell.getNumericCellValue());
                                break;
                            // Handle other cell types as needed
                        }
                    }
                }
            }
        }
    }
}

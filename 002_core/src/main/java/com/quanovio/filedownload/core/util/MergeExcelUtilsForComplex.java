/*
 * Merges a list of .xlsx files into one streamed workbook at a target path, in one of two layouts.
 * In multi-sheet mode each source's first sheet becomes its own sheet, with its header row, merged
 * regions and data rows copied at the same row indices. Otherwise every source's first sheet is
 * stacked into one sheet named "sheet": the first file supplies the header, and each file's data
 * rows and merged regions are shifted down by a running row offset. Headers go through
 * copyHeadStyle, data rows through copyRow, and every cell value through copyCell.
 */
package com.quanovio.filedownload.core.util;

import cn.hutool.core.collection.CollectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeExcelUtilsForComplex {

    // 日志记录器
    private static final Logger log = LoggerFactory.getLogger(MergeExcelUtilsForComplex.class);

    /**
     * 合并多个Excel文件到一个目标文件中。
     *
     * @param excelFiles      需要合并的Excel文件列表
     * @param targetFilePath  合并后新文件的路径
     * @param multiSheetMode  是否为多sheet合并功能
     * @throws Exception 如果文件合并过程中出现异常
     */
    public static void mergeExcelFiles(List<String> excelFiles, String targetFilePath, boolean multiSheetMode) throws Exception {
        if (excelFiles.isEmpty()) {
            // An empty list fails here, before the target file is opened or created.
            throw new IOException("未找到Excel文件");
        }

        // Paired with Profiler.end() after the write, which supplies the elapsed milliseconds for
        // the final log line.
        Profiler.begin();

        // 创建目标工作簿
        try (
                SXSSFWorkbook destWorkbook = new SXSSFWorkbook(1000);
                // Dispose removes the temporary files SXSSF writes for flushed rows, on failure too.
                AutoCloseable tempFiles = destWorkbook::dispose;
                OutputStream targetOutputStream = new FileOutputStream(targetFilePath)
        ) {
            // 数据量大时，优化为压缩模式
            destWorkbook.setCompressTempFiles(true);
            // Serves both as the progress number in the log and as the prefix that makes a
            // clashing sheet name unique.
            int counter = 1; // 用于跟踪当前合并的Excel文件数

            // 如果为多sheet合并功能
            if (multiSheetMode) {
                // 将多个Excel文件合并，一个Excel文件作为一个sheet写入新Excel文件
                for (String excelFilePath : excelFiles) {
                    File file = new File(excelFilePath);
                    // 以只读方式打开源工作簿，关闭时不写回源文件
                    try (
                            Workbook srcWorkbook = WorkbookFactory.create(file, null, true)
                    ) {
                        // Only the first sheet of each source workbook is merged; any other sheets
                        // are ignored.
                        Sheet srcSheet = srcWorkbook.getSheetAt(0);
                        // The sheet takes the file name, made a valid sheet name (at most 31
                        // characters); a name already taken gets the file's number in front.
                        String sheetName = WorkbookUtil.createSafeSheetName(file.getName());
                        Sheet destSheet = destWorkbook.createSheet(destWorkbook.getSheet(sheetName) == null ? sheetName : WorkbookUtil.createSafeSheetName(counter + "_" + file.getName()));
                        // The header is written to row 0 before copySheet writes rows from 1
                        // upward. SXSSF flushes older rows to disk once its 1000-row window fills,
                        // so rows are created in ascending order.
                        copyHeadStyle(srcSheet, destSheet);
                        copySheet(srcSheet, destSheet);
                    }

                    log.info("合并文件进度：{}/{}", counter++, excelFiles.size());

                }
            } else {

                Sheet destSheet = destWorkbook.createSheet("sheet");
                // Starts at 1 because row 0 of the merged sheet holds the header taken from the
                // first file.
                int currentRow = 1; // 当前目标sheet的行数
                boolean isFirstSheet = true;

                // 遍历所有Excel文件，依次进行合并
                for (String excelFilePath : excelFiles) {
                    // 打开源工作簿
                    try (
                            FileInputStream fileInputStream = new FileInputStream(excelFilePath);
                            Workbook workbook = new XSSFWorkbook(fileInputStream)
                    ) {
                        // 获取源工作簿的第一个sheet
                        Sheet srcSheet = workbook.getSheetAt(0);

                        // Only the first file's header is copied, because copySheetWithOffset
                        // skips row 0 of every source.
                        if (isFirstSheet) {
                            // 复制第一个sheet的样式到目标sheet
                            copyHeadStyle(srcSheet, destSheet);
                            isFirstSheet = false;
                        }
                        // 将源sheet的内容复制到新工作簿中的新sheet
                        currentRow = copySheetWithOffset(srcSheet, destSheet, currentRow);
                    }
                    log.info("合并文件进度：{}/{}", counter++, excelFiles.size());
                }
            }

            // 将新工作簿写入目标文件
            destWorkbook.write(targetOutputStream);
            log.info("文件合并完成，耗时：{} ms", Profiler.end());
        }

    }

    /**
     * 复制标题行样式
     */
    private static void copyHeadStyle(Sheet srcSheet, Sheet destSheet) {
        // Row 0 of the source is treated as the header row.
        Row sourceHeader = srcSheet.getRow(0);
        Row targetHeader = destSheet.createRow(0);
        for (int j = 0; j < sourceHeader.getLastCellNum(); j++) {
            Cell sourceCell = sourceHeader.getCell(j);
            Cell targetCell = targetHeader.createCell(j);
            // A missing source cell still leaves an empty target cell, created on the line above.
            if (sourceCell != null) {
                // Header cells are copied by their type, so text, numbers and formulas all pass.
                copyCell(sourceCell, targetCell);
                CellStyle sourceCellStyle = sourceCell.getCellStyle();
                // A new style is made in the destination workbook and cloned from the source,
                // because a cell style belongs to the workbook that created it.
                CellStyle cellStyle = destSheet.getWorkbook().createCellStyle();
                cellStyle.cloneStyleFrom(sourceCellStyle);
                targetCell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * 将源sheet的内容复制到目标sheet中，并处理合并区域。
     */
    private static void copySheet(Sheet srcSheet, Sheet destSheet) {

        // 复制合并区域
        List<CellRangeAddress> srcMergedRegions = srcSheet.getMergedRegions();
        // Regions are added unchanged because copySheet keeps each row at its source index. The
        // Unsafe variant skips POI's overlap validation.
        if (CollectionUtil.isNotEmpty(srcMergedRegions)) {
            for (CellRangeAddress srcMergedRegion : srcMergedRegions) {
                destSheet.addMergedRegionUnsafe(srcMergedRegion);
            }
        }

        // 逐行复制数据
        for (int i = 1; i <= srcSheet.getLastRowNum(); i++) {
            // Missing source rows are skipped, leaving the matching destination row absent as
            // well.
            Row srcRow = srcSheet.getRow(i);
            if (srcRow != null) {
                Row destRow = destSheet.createRow(i);
                copyRow(srcRow, destRow);
            }
        }
    }

    /**
     * 将源sheet的内容复制到目标sheet中，并处理合并区域。
     *
     * @param srcSheet 源sheet
     * @param destSheet 目标sheet
     * @param startRow 开始复制的行号
     * @return 下一次复制的起始行号
     */
    private static int copySheetWithOffset(Sheet srcSheet, Sheet destSheet, int startRow) {

        // 创建用于存储合并区域的列表
        List<CellRangeAddress> destSheetMergedRegions = new ArrayList<>(srcSheet.getNumMergedRegions());
        // 遍历源sheet的合并区域
        for (CellRangeAddress srcMergedRegion : srcSheet.getMergedRegions()) {
            // 排除起始行和结束行都为0的合并区域（标题行已复制）
            if (srcMergedRegion.getFirstRow() == 0 && srcMergedRegion.getLastRow() == 0) {
                // Such a region lies wholly within the header row, which for later files is not
                // copied.
                continue;
            }
            // Row 0 lands on the header row only for a start of 1; a later file's header row is not
            // copied, so its region starts at that file's first data row.
            int firstRow = srcMergedRegion.getFirstRow() == 0 && startRow > 1 ? 1 : srcMergedRegion.getFirstRow();
            // 将合并区域的起始行和结束行加上偏移量，然后添加到列表中
            CellRangeAddress destMergedRegion = new CellRangeAddress(
                    firstRow + startRow - 1,
                    srcMergedRegion.getLastRow() + startRow - 1,
                    srcMergedRegion.getFirstColumn(),
                    srcMergedRegion.getLastColumn());
            // 截去标题行后只剩一个单元格的区域不再合并
            if (destMergedRegion.getNumberOfCells() > 1) {
                // Example: a region covering rows 0 to 1 in one column, with a start row of 6, is
                // clipped to rows 6 to 6. That leaves a single cell, so it is dropped.
                destSheetMergedRegions.add(destMergedRegion);
            }
        }
        // 如果需要合并的区域不为空
        if (CollectionUtil.isNotEmpty(destSheetMergedRegions)) {
            // 遍历所有需要合并的区域，并添加到目标sheet中
            for (CellRangeAddress destSheetMergedRegion : destSheetMergedRegions) {
                destSheet.addMergedRegionUnsafe(destSheetMergedRegion);
            }
        }

        // 从第一行开始，将源sheet的数据复制到目标sheet
        for (int i = 1; i <= srcSheet.getLastRowNum(); i++) {
            Row srcRow = srcSheet.getRow(i);
            // Null rows are skipped, but the destination index still comes from i, so later rows
            // keep their offset.
            if (srcRow != null) {
                // 创建新行
                Row destRow = destSheet.createRow(startRow + i - 1);
                // 复制行数据
                copyRow(srcRow, destRow);
            }
        }

        // Example: with a start row of 1 and a last row index of 5, source rows 1 to 5 land on
        // rows 1 to 5, and the next file starts at row 6.
        return startRow + srcSheet.getLastRowNum();
    }

    /**
     * 复制行内容。
     */
    private static void copyRow(Row srcRow, Row destRow) {
        // getLastCellNum is one past the last cell index, or -1 for a row with no cells, in which
        // case the loop does not run.
        for (int j = 0; j < srcRow.getLastCellNum(); j++) {
            Cell srcCell = srcRow.getCell(j);
            if (srcCell != null) {
                Cell destCell = destRow.createCell(j);
                copyCell(srcCell, destCell);
            }
        }
    }

    /**
     * 复制单元格内容。
     */
    private static void copyCell(Cell srcCell, Cell destCell) {
        // A formula is copied as its formula text, not its cached result. Blank, error and any
        // other types become an empty string.
        switch (srcCell.getCellType()) {
            case STRING:
                destCell.setCellValue(srcCell.getStringCellValue());
                break;
            case NUMERIC:
                destCell.setCellValue(srcCell.getNumericCellValue());
                break;
            case BOOLEAN:
                destCell.setCellValue(srcCell.getBooleanCellValue());
                break;
            case FORMULA:
                destCell.setCellFormula(srcCell.getCellFormula());
                break;
            default:
                destCell.setCellValue("");
        }

    }
}

/*
 * Prepares xlsx downloads for delivery: merge joins the data rows of every xlsx in a directory
 * into numbered workbooks of at most 100,000 data rows, and addHead inserts a styled header row
 * into each xlsx in a directory. merge first calls removeHeader, which rewrites each source file
 * in place without its row 0. It then copies rows in file-name order through copyRow into sheets
 * of one streaming workbook. flushDestSheet writes that workbook each time a sheet fills, and once
 * more for a partial last sheet. addHead runs on its own and takes its header names from the task
 * template's JSON mapping.
 */
package com.quanovio.filedownload.core.util;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Excel2MergerUtil {
    private static final Logger log = LoggerFactory.getLogger(Excel2MergerUtil .class);


    /**
     * 每个excel文件允许的最大行数。
     */
    private static final int BATCH_SIZE = 100000;

    /**
     * 合并目录下的xlsx文件
     *
     * @param sourceDir 文件下载的存放路径
     * @param destDir 合并后生成的文件存放路径
     * @param fileName 合并后文件的名称前缀
     * @throws IOException
     */
    public static void merge(String sourceDir, String destDir, String fileName) throws IOException {
        // 删除各excel文件的表头
        removeHeader(sourceDir);

        log.info("开始合并文件：文件合并限制数量 ：{}", BATCH_SIZE);
        File sourceFolder = new File(sourceDir);
        // removeHeader has already run and does nothing for a non-directory path, so this check is
        // what rejects a bad sourceDir. Because the source files are rewritten without their first
        // row, running merge twice on one directory drops a further row from each file.
        if (!sourceFolder.isDirectory()) {
            throw new IllegalArgumentException("sourceDir must be a directory");
        }
        File[] sourceFiles = sourceFolder.listFiles();
        // A directory that holds files but no .xlsx passes this check; the loop then sees no rows
        // and no output file is written.
        if (sourceFiles == null || sourceFiles.length == 0) {
            throw new IllegalArgumentException("sourceDir must contain at least one Excel file");
        }
        List<File> sortedSourceFiles = new ArrayList<>();
        for (File sourceFile : sourceFiles) {
            if (sourceFile.isFile() && sourceFile.getName().endsWith(".xlsx")) {
                sortedSourceFiles.add(sourceFile);
            }
        }
        // 按文件名排序
        sortedSourceFiles.sort((a, b) -> a.getName().compareTo(b.getName()));
        // fileCounter numbers output files from 1; sheetCounter keeps counting across flushes, so
        // the sheet in fileName_2.xlsx is named Sheet2.
        int fileCounter = 0;
        int sheetCounter = 0;
        // The streaming workbook keeps up to BATCH_SIZE rows in memory and writes older ones to
        // temporary storage, so a full output sheet fits its window.
        Workbook destWorkbook = new SXSSFWorkbook(BATCH_SIZE);
        Sheet destSheet = null;
        // destRow is the next row to fill; null means the previous sheet was just flushed and the
        // next source row must open a new sheet.
        Row destRow = null;
        boolean isFirstRow = true;
        // Names are compared as plain strings, so part10.xlsx is merged before part2.xlsx.
        for (File sourceFile : sortedSourceFiles) {
            Workbook sourceWorkbook = WorkbookFactory.create(sourceFile);
            Sheet sourceSheet = sourceWorkbook.getSheetAt(0);
            Iterator<Row> rowIterator = sourceSheet.rowIterator();
            while (rowIterator.hasNext()) {
                Row sourceRow = rowIterator.next();
                // The headers were removed first, so every row read is data and is copied. Data
                // always starts at row index 1, which leaves row 0 for a header.
                if (isFirstRow) {
                    // 创建第一个表格，数据从第2行开始写入
                    destSheet = destWorkbook.createSheet("Sheet" + (++sheetCounter));
                    // 源行不在首行时，在目标表格中创建空的首行
                    if (sourceRow.getRowNum() > 0) {
                        destSheet.createRow(0);
                    }
                    destRow = destSheet.createRow(1);
                    isFirstRow = false;
                }
                if (destRow == null) {
                    // 切换到新表格，并创建首行和第2行
                    destSheet = destWorkbook.createSheet("Sheet" + (++sheetCounter));
                    destSheet.createRow(0);
                    destRow = destSheet.createRow(1);
                }
                copyRow(sourceRow, destRow);
                // Data fills rows 1 through 100000, so a sheet is flushed at exactly BATCH_SIZE
                // data rows. With 250,000 rows in all, Sheet1 becomes fileName_1.xlsx and Sheet2
                // becomes fileName_2.xlsx, and the last 50,000 rows are written as fileName_3.xlsx
                // by the check after the loop. With exactly 200,000 rows, destRow is null there
                // and no third file is written.
                if (destRow.getRowNum() >= BATCH_SIZE) {
                    fileCounter++;
                    flushDestSheet(destWorkbook, destSheet, destDir, fileCounter, fileName);
                    destRow = null;
                } else {
                    destRow = destSheet.createRow(destRow.getRowNum() + 1);
                }
            }
            sourceWorkbook.close();
        }
        if (destRow != null) {
            fileCounter++;
            flushDestSheet(destWorkbook, destSheet, destDir, fileCounter, fileName);
        }
        destWorkbook.close();
    }

    /**
     * Copies values only, at the same column index so gaps between cells are kept. Styles are not
     * copied. A formula cell becomes a string cell holding the formula text, and blank or error
     * cells become empty cells because the cell is created before the switch.
     */
    private static void copyRow(Row sourceRow, Row destRow) {
        Iterator<Cell> cellIterator = sourceRow.cellIterator();
        while (cellIterator.hasNext()) {
            Cell sourceCell = cellIterator.next();
            Cell destCell = destRow.createCell(sourceCell.getColumnIndex());
            switch (sourceCell.getCellTypeEnum()) {
                case STRING:
                    destCell.setCellValue(sourceCell.getStringCellValue());
                    break;
                case NUMERIC:
                    destCell.setCellValue(sourceCell.getNumericCellValue());
                    break;
                case BOOLEAN:
                    destCell.setCellValue(sourceCell.getBooleanCellValue());
                    break;
                case FORMULA:
                    destCell.setCellValue(sourceCell.getCellFormula());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the whole workbook to destDir/fileName_N.xlsx, for example out_2.xlsx for fileName
     * out and counter 2. It then removes the written sheet, so the next output file holds only the
     * sheet filled after it.
     */
    private static void flushDestSheet(Workbook workbook, Sheet sheet, String destDir, int fileCounter, String fileName) throws IOException {
        String destFilePath = destDir + File.separator + fileName + "_" + fileCounter + ".xlsx";
        FileOutputStream outputStream = new FileOutputStream(destFilePath);
        workbook.write(outputStream);
        outputStream.close();
        log.info("文件：{} 合并完成", fileName + "_" + fileCounter + ".xlsx");
        // Remove the written sheet from the workbook
        sheet.getWorkbook().removeSheetAt(sheet.getWorkbook().getSheetIndex(sheet));

    }

    /**
     * 为目录下所有xlsx文件添加表头
     * @param directoryPath xlsx文件所在路径
     * @param taskIdentity 任务标识信息
     * @throws IOException 异常
     */
     public static void addHead(String directoryPath, TaskIdentity taskIdentity) throws IOException {
         // Header names come from the template's JSON mapping, one per MappingDataBO in list
         // order, and cell i gets the i-th name; the mapping must parse as a JSON array.
         String mapping = taskIdentity.getTemplatePO().getMapping();
         // 表头字段名
         List<MappingDataBO> mappingDataBOS = JSON.parseArray(mapping, MappingDataBO.class);
         List<String> headerList = new ArrayList<>();
         for (MappingDataBO bo : mappingDataBOS) {
             headerList.add(bo.getHeadName());
         }
         String[] header = headerList.toArray(new String[headerList.size()]);
         // 获取文件夹中所有的xlsx文件
        File[] files = new File(directoryPath).listFiles();
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".xlsx")) {
                // 读取xlsx文件
                FileInputStream fis = new FileInputStream(file);
                XSSFWorkbook workbook = new XSSFWorkbook(fis);
                // The constructor has read the whole stream into memory, so the file can be
                // reopened for writing further down, where opening the FileOutputStream truncates
                // it.
                fis.close();
                // 获取第一个sheet
                XSSFSheet sheet = workbook.getSheetAt(0);
                // 将所有的行下移一行
                sheet.shiftRows(0, sheet.getLastRowNum(), 1, true, false);
                // 在第一行插入新的字段名
                XSSFRow row = sheet.createRow(0);
                for (int i = 0; i < header.length; i++) {
                    XSSFCell cell = row.createCell(i);
                    cell.setCellValue(header[i]);
                    XSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    // 为样式添加字体
                    Font font = workbook.createFont();
                    font.setFontHeightInPoints((short) 12);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                    cellStyle.setWrapText(true);
                    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                    //设置首行高度
                    int heightInPoints = 50;
                    // setHeight takes twentieths of a point, so 50 points gives 50 × 20 = 1000.
                    // Each header cell also gets its own new style and font.
                    short heightInTwips = (short) (heightInPoints * 20);
                    cell.getRow().setHeight(heightInTwips);
                    cell.setCellStyle(cellStyle);
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    workbook.write(fos);
                } finally {
                    // A write failure is thrown to the caller: the file was truncated when it was opened.
                    workbook.close();
                    fos.close();
                }
            }
        }
    }

    /**
     * 删除文件夹下所有 XLSX 文件的首行
     *
     * @param dirPath 文件夹路径
     */
    public static void removeHeader(String dirPath) {
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            log.info("开始删除表头");
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".xlsx")) {
                    removeHeaderRow(file);
                }
            }
            log.info("删除表头完成");
        }
    }

    private static void removeHeaderRow(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            XSSFWorkbook workbook = new XSSFWorkbook(fis);
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is removed and rows 1 through last shift up by one, so the first data row ends
            // up at index 0 before the file is overwritten in place.
            Row headerRow = sheet.getRow(0);
            sheet.removeRow(headerRow);
            sheet.shiftRows(1, sheet.getLastRowNum(), -1);
            fis.close();
            FileOutputStream fos = new FileOutputStream(file);
            workbook.write(fos);
            fos.close();
            workbook.close();
        } catch (IOException e) {
            // 表头未删除时不能继续合并，否则表头会作为数据行写入
            throw new UncheckedIOException(e);
        }
    }


}

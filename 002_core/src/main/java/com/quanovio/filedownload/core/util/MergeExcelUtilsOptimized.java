/*
 * Merges the numbered temporary Excel files found in one directory into a single workbook,
 * spreading them over sheets so that each sheet takes a fixed number of files. merge drives the
 * work: it sorts the files by their trailing number, opens one sheet per group and hands each file
 * to readAndWriteFile. That method reads the whole file, puts a running serial number in front of
 * each row, turns cells in formatted columns into BigDecimal, and writes the rows in batches. The
 * serial number restarts at 1 on each sheet and is carried from file to file within that sheet.
 * The constructor builds the column scale map once from the format map, and every cell conversion
 * reads from it.
 */
package com.quanovio.filedownload.core.util;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.template.WholeColumnFormatHandler;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 优化版本的合并Excel工具类
 * 使用EasyExcel的流式API，避免频繁立即写入，采用批量写入提高性能
 */
public class MergeExcelUtilsOptimized {

    private static final Logger log = LoggerFactory.getLogger(MergeExcelUtilsOptimized.class);

    /**
     * Sets the chunk size for each writer.write call, so a file of 2,500 rows goes out as 1000,
     * 1000 and 500 rows.
     */
    private static final int WRITE_BATCH_SIZE = 1000; // 批量写入的行数
    private static final String SERIAL_NUMBER_COLUMN_NAME = "序号"; // 序号列名称

    private final List<String> columns;
    private final String targetPath;
    private final String sourcePath;
    private final int eachTmpExcelSize;
    private final String taskId;
    /**
     * Keys are output column indices, where column 0 is the serial number column.
     */
    private final Map<Integer, String> columnFormatMap; // 列格式信息
    /**
     * Uses the same keys as columnFormatMap, each mapped to the decimal count parsed from its
     * format string; the map is empty when no formats are given.
     */
    private final Map<Integer, Integer> columnScaleMap; // 预计算的列小数位数

    public MergeExcelUtilsOptimized(List<String> columns, String sourcePath, String targetPath, int eachTmpExcelSize, String taskId, Map<Integer, String> columnFormatMap) {
        this.columns = columns;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.eachTmpExcelSize = eachTmpExcelSize;
        this.taskId = taskId;
        this.columnFormatMap = columnFormatMap;
        // Runs after taskId is assigned, because initializeColumnScaleMap uses taskId in its debug
        // log.
        this.columnScaleMap = initializeColumnScaleMap(columnFormatMap);
    }

    public void merge() throws FDSException {
        log.info("## 开始合并文件（优化版）, taskId: {}", taskId);
        long startMerge = System.currentTimeMillis();
        
        ExcelWriter writer = null;
        try {
            // 创建目标文件
            File targetFile = new File(targetPath);
            // Creates missing parent directories before EasyExcel opens the target path.
            if (!targetFile.getParentFile().exists()) {
                FileUtils.forceMkdir(targetFile.getParentFile());
            }

            // 使用EasyExcel流式写入器
            ExcelWriterBuilder writerBuilder = EasyExcel.write(targetPath);
            // 注册列格式处理器
            if (columnFormatMap != null && !columnFormatMap.isEmpty()) {
                // The format handler is registered only when at least one column format is
                // configured.
                writerBuilder.registerWriteHandler(new WholeColumnFormatHandler( columnFormatMap));
            }
            // 注册写入处理器
            writerBuilder.registerWriteHandler(new LongestMatchColumnWidthStyleStrategy());
            // The writer is built before the empty-directory check, so the finally block also
            // calls finish on that early return.
            writer = writerBuilder.build();

            File[] files = new File(sourcePath).listFiles();
            if (files == null || files.length == 0) {
                log.warn("## 没有临时文件需要合并, taskId: {}", taskId);
                return;
            }

            // 按文件名排序，确保按顺序合并
            files = FileUtil.ls(sourcePath);
            // File names must end in "_<int>.<ext>". Sorting by the parsed number puts
            // "part_10.xlsx" after "part_2.xlsx", which plain string order would not. A name
            // without this shape makes substring or parseInt throw, and the catch below reports
            // that as MERGE_FILE_ERROR.
            Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(
                    f.getName().substring(f.getName().lastIndexOf('_') + 1, f.getName().lastIndexOf('.')))));

            // eachSheetNum is how many temp files fill one sheet, and totalSheets is a rounded-up
            // division. For example, a limit of 1,000,000 with 200,000 rows per file gives 5 files
            // per sheet, and 12 files give (12 + 4) / 5 = 3 sheets.
            int eachSheetNum = Consts.EACH_SHEET_MAX_SIZE / eachTmpExcelSize;
            int totalSheets = (files.length + eachSheetNum - 1) / eachSheetNum;
            
            log.info("## taskId: {}, 临时文件数: {}, 将合并为 {} 个sheet", taskId, files.length, totalSheets);
            
            for (int sheetIndex = 0; sheetIndex < totalSheets; sheetIndex++) {
                int startFileIndex = sheetIndex * eachSheetNum;
                // The last sheet takes whatever files remain, so it may hold fewer than
                // eachSheetNum.
                int endFileIndex = Math.min(startFileIndex + eachSheetNum, files.length);
                
                log.info("## taskId: {}, 开始处理第 {} 个sheet，文件范围: {}-{}", taskId, sheetIndex + 1, startFileIndex + 1, endFileIndex);
                
                // 创建sheet
                WriteSheet writeSheet = EasyExcel.writerSheet(sheetIndex, "sheet" + (sheetIndex + 1))
                        .head(convertColumnsToHeadWithSerialNumber())
                        .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                        .build();
                
                int currentRowCount = 0;
                // Numbering restarts at 1 on every sheet.
                int currentSerialNumber = 1; // 当前sheet的起始序号
                boolean hasSerialNumber = hasOriginalSerialNumberColumn(); // 判断原始数据是否已有序号列
                
                for (int fileIndex = startFileIndex; fileIndex < endFileIndex; fileIndex++) {
                    File file = files[fileIndex];
                    log.info("## taskId: {}, 读取文件: {}", taskId, file.getName());
                    
                    boolean isFirstFile = (fileIndex == startFileIndex);
                    int[] result = readAndWriteFile(file, writer, writeSheet, isFirstFile, currentSerialNumber, hasSerialNumber);
                    int rowsAdded = result[0];
                    // Carries the numbering across the files of one sheet: if the first file
                    // writes rows 1 to 300, it returns 301 as the next start.
                    currentSerialNumber = result[1]; // 更新下一个文件的序号起始值
                    currentRowCount += rowsAdded;
                    
                    log.info("## taskId: {}, 文件 {} 处理完成，当前sheet行数: {}", taskId, file.getName(), currentRowCount);
                }
                
                log.info("## taskId: {}, 第 {} 个sheet合并完成，总行数: {}", taskId, sheetIndex + 1, currentRowCount);
            }
            
            log.info("## 合并文件完成, taskId: {}, 耗时: {}ms", taskId, System.currentTimeMillis() - startMerge);
            
        } catch (Exception e) {
            log.error("## 合并临时文件出错, taskId: {}, error: {}", taskId, e.getMessage(), e);
            // Any failure, including the FDSException raised for a single file, is replaced here
            // by MERGE_FILE_ERROR.
            throw new FDSException(FDSResponseInfoEnum.MERGE_FILE_ERROR);
        } finally {
            if (writer != null) {
                // finish writes out the workbook. It runs on success, on the empty-directory
                // return and after a failure.
                writer.finish();
            }
        }
    }
    
    /**
     * 读取并写入文件数据
     * @return 包含两个元素的数组：[0]实际写入的行数, [1]下一个起始序号
     */
    private int[] readAndWriteFile(File file, ExcelWriter writer, WriteSheet writeSheet, boolean isFirstFile, int startSerialNumber, boolean hasSerialNumber) {
        // Loads the whole file into memory with doReadSync. headRowNumber(1) drops the temp file's
        // own header row, because merge has already given the sheet its header.
        try {
            // 第一行作为表头，不包含在返回的数据中
            List<Map<Integer, String>> dataList = EasyExcel.read(file)
                    .sheet()
                    .headRowNumber(1)
                    .doReadSync();
            
            // dataList不包含表头行，只有实际数据行
            int totalRows = dataList.size();
            log.info("## taskId: {}, 文件 {} 读取到 {} 行数据（不含表头），原始表头{}序号列", taskId, file.getName(), totalRows, hasSerialNumber ? "有" : "无");
            
            // 准备要写入的数据
            List<List<Object>> dataToWrite = new ArrayList<>();
            // Each row written takes the current value and advances it, so the value returned is
            // one past the last number used.
            int currentSerialNumber = startSerialNumber; // 使用传入的起始序号
            
            // 处理每一行数据
            for (int i = 0; i < totalRows; i++) {
                // The row map holds only the cells that were read, keyed by column index. Its
                // largest key sets the row width, and an empty map gives width 0.
                Map<Integer, String> rowMap = dataList.get(i);
                
                // 找到当前行的最大列索引
                int maxColumnIndex = rowMap.keySet().stream()
                        .max(Integer::compare)
                        .orElse(0);
                
                List<Object> rowAsObject;
                // Here the source column 0 is thrown away and replaced by the new serial number.
                // The other source indices already match the output columns, so j is passed
                // unchanged for format lookup.
                if (hasSerialNumber) {
                    // 原始数据已有序号列，从列0开始就是序号，需要替换为新序号
                    rowAsObject = new ArrayList<>(maxColumnIndex + 2);
                    // 在开头插入新序号
                    rowAsObject.add(currentSerialNumber++);
                    // 添加实际数据（跳过第0列，原来的序号列）
                    for (int j = 1; j <= maxColumnIndex; j++) {
                        String cellValue = rowMap.get(j);
                        Object convertedValue = convertCellValue(cellValue, j, columnFormatMap);
                        // A missing cell, or a null from conversion, becomes "" so that later
                        // cells keep their column positions.
                        rowAsObject.add(convertedValue != null ? convertedValue : "");
                    }
                } else {
                    // Without a source serial column, every source column j moves to output column
                    // j + 1. An empty row map still yields the serial number plus one "" cell.
                    rowAsObject = new ArrayList<>(maxColumnIndex + 2);
                    // 在开头插入序号
                    rowAsObject.add(currentSerialNumber++);
                    
                    // 无序号列，从列0开始就是实际数据
                    for (int j = 0; j <= maxColumnIndex; j++) {
                        String cellValue = rowMap.get(j);
                        // The serial number is prepended, so this value lands in column j + 1, whose
                        // format and scale apply.
                        Object convertedValue = convertCellValue(cellValue, j + 1, columnFormatMap);
                        rowAsObject.add(convertedValue != null ? convertedValue : "");
                    }
                }
                
                dataToWrite.add(rowAsObject);
            }
            
            // 批量写入整个sheet的数据
            int actualDataRows = dataToWrite.size();
            for (int i = 0; i < actualDataRows; i += WRITE_BATCH_SIZE) {
                int end = Math.min(i + WRITE_BATCH_SIZE, actualDataRows);
                // subList gives a view of dataToWrite rather than a copy, so each batch stays
                // valid only until the clear below.
                List<List<Object>> batch = dataToWrite.subList(i, end);
                writer.write(batch, writeSheet);
                
                if (isFirstFile && i == 0) {
                    log.info("## taskId: {}, 写入表头后的第一批数据", taskId);
                }
            }
            
            log.info("## taskId: {}, 文件 {} 处理完成，实际写入 {} 行数据，序号范围: {}-{}", taskId, file.getName(), actualDataRows, startSerialNumber, currentSerialNumber - 1);
            
            // 清理内存
            dataList.clear();
            dataToWrite.clear();
            
            // Returns the rows written and the next serial number, which merge stores in
            // currentRowCount and currentSerialNumber.
            return new int[]{actualDataRows, currentSerialNumber};
            
        } catch (Exception e) {
            log.error("## 读取文件出错, fileName: {}, error: {}", file.getName(), e.getMessage(), e);
            // merge's catch turns this into MERGE_FILE_ERROR, so this message reaches only the
            // log.
            throw new FDSException("读取临时文件失败: " + file.getName());
        }
    }

    private List<List<String>> convertColumnsToHeadWithSerialNumber() {
        List<List<String>> head = new ArrayList<>();
        
        // Adds the serial header only when columns does not already start with it. This keeps the
        // header as wide as the data rows, which always begin with a serial number.
        if (!hasOriginalSerialNumberColumn()) {
            // 原始数据没有序号列，需要在表头添加"序号"列
            head.add(Collections.singletonList(SERIAL_NUMBER_COLUMN_NAME));
        }
        
        // 添加原有的列
        for (String column : columns) {
            head.add(Collections.singletonList(column));
        }
        
        return head;
    }

    private Map<Integer, Integer> initializeColumnScaleMap(Map<Integer, String> formatMap) {
        Map<Integer, Integer> scaleMap = new HashMap<>();
        if (formatMap == null || formatMap.isEmpty()) {
            return scaleMap;
        }
        
        for (Map.Entry<Integer, String> entry : formatMap.entrySet()) {
            Integer columnIndex = entry.getKey();
            String format = entry.getValue();
            int scale = extractDecimalPlaces(format);
            // Every configured column gets an entry, with 0 when its format has no decimal part.
            scaleMap.put(columnIndex, scale);
            log.debug("## taskId: {}, 预计算列小数位数: 列索引={}, 格式={}, 小数位数={}", taskId, columnIndex, format, scale);
        }
        
        return scaleMap;
    }
    
    /**
     * 转换单元格值，如果配置了格式信息且是数字则转换为Number类型并设置小数位数
     */
    private Object convertCellValue(String cellValue, int columnIndex, Map<Integer, String> formatMap) {
        // 如果值为null或空字符串，直接返回
        if (cellValue == null || cellValue.isEmpty()) {
            // A null passes through unchanged, and the caller writes it as "".
            return cellValue;
        }
        
        // 如果没有配置格式信息，直接返回字符串值
        if (formatMap == null || !formatMap.containsKey(columnIndex)) {
            // Columns with no configured format keep their text value.
            return cellValue;
        }
        
        try {
            // 尝试转换为BigDecimal以保持精度
            BigDecimal number = new BigDecimal(cellValue.trim());
            
            // 从预计算的map中获取小数位数
            Integer scale = columnScaleMap.get(columnIndex);
            // A scale of 0 skips rounding, so "12.5" in a column formatted "0" stays 12.5.
            if (scale != null && scale > 0) {
                // 设置小数位数
                number = number.setScale(scale, RoundingMode.HALF_UP);
            }
            
            log.debug("转换单元格值为数字: 列索引={}, 原值={}, 转换后={}, 格式={}, 小数位数={}", 
                columnIndex, cellValue, number, formatMap.get(columnIndex), scale);
            
            return number;
        } catch (NumberFormatException e) {
            // 不是有效的数字格式，返回原始字符串
            log.debug("无法将单元格值转换为数字: 列索引={}, 值={}", columnIndex, cellValue);
            return cellValue;
        }
    }
    
    
    /**
     * 从Excel格式字符串中提取小数位数
     */
    private int extractDecimalPlaces(String format) {
        if (format == null || format.isEmpty()) {
            return 0;
        }
        
        // Only the first dot counts.
        int dotIndex = format.indexOf('.');
        if (dotIndex == -1) {
            return 0; // 没有小数点
        }
        
        // 计算小数点后的位数
        int decimalPlaces = 0;
        // Counts the run of '0' or '#' right after the dot. "#,##0.00" gives 2, and "0.0%" gives 1
        // because counting stops at '%'.
        for (int i = dotIndex + 1; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '0' || c == '#') {
                decimalPlaces++;
            } else {
                break;
            }
        }
        
        return decimalPlaces;
    }
    
    /**
     * 判断原始表头是否已有序号列
     */
    private boolean hasOriginalSerialNumberColumn() {
        // Only an exact match on the first column counts as an existing serial column.
        return !columns.isEmpty() && SERIAL_NUMBER_COLUMN_NAME.equals(columns.get(0));
    }
}

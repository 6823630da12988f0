/*
 * Merges the first sheet of each listed xlsx file into one new xlsx file and runs as a Callable
 * task whose call() passes the builder-set fields to mergeExcelGroup. Rows are read one at a time
 * through StreamingReader and appended to an SXSSF streaming workbook, with a shared rowIndex so
 * files follow one another without gaps. Only the first file of the first group keeps its header
 * row, with its style copied. Each source file is deleted once read. The result is written as
 * functionName_groupIndex.xlsx, or as functionName.xlsx when mergeFlag is set, and its path is
 * returned only in that case.
 */
package com.quanovio.filedownload.core.model.business.bo;

import com.monitorjbl.xlsx.StreamingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务用来合并单个excel为单个excel的分区，各个分区互相独立不是从属关系
 *
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderClassName = "MergePartitionBuilder")
public class MergePartition implements Callable<String> {
    // 日志
    private static final Logger log = LoggerFactory.getLogger(MergePartition.class);

    // 要用来合并的文件
    private List<File> filesToMerge;
    // 合并后excel文件所在目录路径
    private String mergedDirectoryPath;
    // 要合并的文件组序号
    private int groupIndex;
    // 要合并的文件组是否是第一组
    private boolean isFirstGroup;
    // 用来生成导出文件前缀名
    private String functionName;
    // 是否需要合并标记
    private boolean mergeFlag;


    /**
     * 合并excel表
     *
     * @param filesToMerge        待合并的文件列表
     * @param mergedFilesDirsPath 合并文件输出目录路径
     * @param groupIndex          当前合并文件的组标识
     * @param isFirstGroup        是否是第一组合并的文件标识
     * @param functionName        功能名称用来生成合并excel文件的名字
     * @param mergeFlag           是否为最终整体合并
     * @return 合并标记为真时返回合并excel表存储位置，否则返回null
     * @throws Exception
     */
    private static String mergeExcelGroup(List<File> filesToMerge, String mergedFilesDirsPath, int groupIndex, boolean isFirstGroup, String functionName, boolean mergeFlag) throws Exception {
        // 创建新的Workbook
        SXSSFWorkbook mergedWorkbook = new SXSSFWorkbook();
        // Output always has a single sheet named "sheet1", and only sheet index 0 of each source
        // is read.
        SXSSFSheet mergedSheet = mergedWorkbook.createSheet("sheet1");
        // 设置EXCEL开始写入行索引
        int rowIndex = 0;
        // 分块组内文件写入是先写标题行然后写数据行，为了使写入excel表格格式正确，这里对非第一组的文件头添加空行
        if (!isFirstGroup) {
            // Row 0 stays empty in the header position for later groups, so their data starts at
            // row 1 and only the first group ever writes a real header.
            mergedSheet.createRow(rowIndex++);
        }

        // Set to false after the first file in the list, so only that file can take the header
        // branches below.
        boolean isFirstFile = true;
        // 遍历文件列表
        for (File file : filesToMerge) {
            // 创建流
            FileInputStream inputStream = new FileInputStream(file);
            // 创建EXCEL表格读取流
            Workbook workbook = StreamingReader.builder()
                    .rowCacheSize(1000)
                    .bufferSize(4096 * 10)
                    .open(inputStream);
            // 获取第一个sheet里面的所有行
            Sheet sheet = workbook.getSheetAt(0);
            // The reader caches up to 1000 rows and uses a 40960-byte (4096 * 10) buffer, and the
            // iterator streams rows forward once.
            Iterator<Row> rowIterator = sheet.iterator();

            // 标题行读取标识
            boolean isFirstRow = true;
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // 非组内首个文件时，第一行（标题行）直接跳过
                if (isFirstRow && !isFirstFile) {
                    isFirstRow = false;
                    continue;
                }
                // 非首组分块的首个文件时，第一行（标题行）直接跳过
                if (isFirstRow && isFirstFile && !isFirstGroup) {
                    isFirstRow = false;
                    continue;
                }
                // rowIndex carries across files, e.g. first group with two files of a header plus
                // 2 data rows each: file one fills rows 0-2, file two skips its header and fills
                // rows 3-4.
                SXSSFRow mergedRow = mergedSheet.createRow(rowIndex++);
                Iterator<Cell> cellIterator = row.cellIterator();
                // Cells keep their column index, so a source row with cells only in columns A and C
                // is written to A and C.
                while (cellIterator.hasNext()) {
                    Cell cell = cellIterator.next();
                    Cell mergedCell = mergedRow.createCell(cell.getColumnIndex());

                    // Formulas are copied as formula text without their cached result, and blank,
                    // error and any other type become an empty string.
                    switch (cell.getCellTypeEnum()) {
                        case STRING:
                            mergedCell.setCellValue(cell.getStringCellValue());
                            break;
                        case NUMERIC:
                            mergedCell.setCellValue(cell.getNumericCellValue());
                            break;
                        case BOOLEAN:
                            mergedCell.setCellValue(cell.getBooleanCellValue());
                            break;
                        case FORMULA:
                            mergedCell.setCellFormula(cell.getCellFormula());
                            break;
                        default:
                            mergedCell.setCellValue("");
                            break;
                    }
                    // 第一次写入时，首组的第一个sheet的标题行单自定义样式写入
                    if (isFirstRow && isFirstFile && isFirstGroup) {
                        CellStyle cellStyle = cell.getCellStyle();
                        CellStyle mergedCellStyle = mergedWorkbook.createCellStyle();
                        mergedCellStyle.cloneStyleFrom(cellStyle);
                        mergedCell.setCellStyle(mergedCellStyle);

                    }
                }

                // Cleared after the first row so later rows skip neither branch above and get no
                // style copy.
                isFirstRow = false;
            }
            // The reader and stream are closed before the file is deleted below.
            workbook.close();
            inputStream.close();
            // 删除当前合并的分块文件
            file.delete();
            isFirstFile = false;
        }
        // 按功能名称和分组标识生成合并导出文件名，写入合并分块文件
        String fileName = functionName + "_" + groupIndex + ".xlsx";
        // 若标识整体合并标记被选中则重写文件名
        if (mergeFlag) {
            // mergeFlag marks the overall merge and drops the group index, e.g. functionName
            // "report" with group 3 gives report_3.xlsx, or report.xlsx when set.
            fileName = functionName + ".xlsx";
        }
        // FileOutputStream replaces any existing file at this path.
        String filePath = mergedFilesDirsPath + File.separator + fileName;
        try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
            mergedWorkbook.write(outputStream);
        }
        // 删除流式写入产生的临时文件
        mergedWorkbook.dispose();

        // 只有当有合并标记时才返回文件路径，否则返回null
        if (mergeFlag) {
            return filePath;
        }
        // Group-level merges return null, so callers get a path only from the overall merge.
        return null;
    }

    /**
     * @return 合并标记为真时返回写入总数据文件的存储路径，否则返回null
     */
    @Override
    public String call() throws Exception {
        return mergeExcelGroup(filesToMerge, mergedDirectoryPath, groupIndex, isFirstGroup, functionName, mergeFlag);
    }
}

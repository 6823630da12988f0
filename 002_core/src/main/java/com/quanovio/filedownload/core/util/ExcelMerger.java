package com.quanovio.filedownload.core.util;

import com.quanovio.filedownload.common.utils.ExcelSequenceNumberUpdater;
import com.quanovio.filedownload.core.model.business.bo.MergePartition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelMerger {


    /**
     * 合并excel操作
     *
     * @param directoryPath xlsx文件所在路径
     * @param filesPerMerge 每组合并的文件数
     * @param functionName 文件名前缀
     * @param mergeFlag 合并标识
     * @return 合并后的文件路径，无结果时返回合并目录路径
     * @throws Exception
     */
    public static String mergeExcelFiles(String directoryPath, int filesPerMerge, String functionName , boolean mergeFlag) throws Exception {
        // Create the "Merge" folder
        String mergedDirectoryPath = directoryPath + File.separator + "Merge";
        File mergedDirectory = new File(mergedDirectoryPath);
        mergedDirectory.mkdir();
        File directory = new File(directoryPath);
        // Only the .xlsx name suffix is checked, which keeps the Merge folder out. Grouping
        // follows listFiles order, which is not sorted.
        File[] excelFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xlsx");
            }
        });

        String targetFilePath = "";
        // filesPerMerge must be positive. Example: 7 files at 3 per group gives 3 groups of 3, 3
        // and 1.
        int groupCount = (int) Math.ceil((double) excelFiles.length / filesPerMerge);

        // With one worker and an unbounded queue, groups run one at a time in order, however many
        // there are.
        int threadCount = 1;
        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, taskQueue);
        executor.prestartAllCoreThreads();
        List<Future<String>> futures = new ArrayList<>();
        for (int i = 0; i < groupCount; i++) {
            int startIndex = i * filesPerMerge;
            int endIndex = Math.min(startIndex + filesPerMerge, excelFiles.length);
            List<File> filesToMerge = Arrays.asList(Arrays.copyOfRange(excelFiles, startIndex, endIndex));
            MergePartition mergePartition = MergePartition.builder()
                    .filesToMerge(filesToMerge)
                    .mergedDirectoryPath(mergedDirectoryPath)
                    .groupIndex(i)
                    .isFirstGroup(i == 0)
                    .functionName(functionName)
                    .mergeFlag(mergeFlag)
                    .build();

            futures.add(executor.submit(mergePartition));
        }

        // This waits for the groups in submission order, and the last non-empty path wins. A
        // failed group rethrows here as ExecutionException; the executor is shut down either way.
        try {
            for (Future<String> future : futures) {
                String mergedFilePath = future.get();
                if (StringUtils.isNotEmpty(mergedFilePath)) {
                    targetFilePath = mergedFilePath;
                }
            }
        } finally {
            executor.shutdown();
        }

        // Copy header from one Excel file to other Excel files in the merged directory
        copyHeaderToAllExcelFiles(mergedDirectoryPath);
        // 刷新序号值
        ExcelSequenceNumberUpdater.updateSequenceNumbers(mergedDirectoryPath);
        if (!StringUtils.isEmpty(targetFilePath)) {
            return targetFilePath;
        }
        return  mergedDirectoryPath;
    }


    /**
     * Copies the header row from one Excel file to the header row of all other Excel files in the specified directory.
     * Both the content and style of the header row will be copied.
     *
     * @param directoryPath the path to the directory containing the Excel files
     * @throws Exception if there is an error reading or writing any of the Excel files
     */
    public static void copyHeaderToAllExcelFiles(String directoryPath) throws Exception {
        // The header source is the first file in listFiles order whose first sheet has a row 0.
        File directory = new File(directoryPath);
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".xlsx"));
        File headerFile = null;
        for (File file : files) {
            try (FileInputStream inputStream = new FileInputStream(file); Workbook workbook = new XSSFWorkbook(inputStream)) {
                Sheet sheet = workbook.getSheetAt(0);
                Row headerRow = sheet.getRow(0);
                if (headerRow != null) {
                    headerFile = file;
                    break;
                }
            }
        }
        // 没有文件或没有带表头的文件时无表头可复制
        if (headerFile == null) {
            return;
        }
        FileInputStream inputStream = new FileInputStream(headerFile);
        Workbook headerWorkbook = new XSSFWorkbook(inputStream);
        Sheet headerSheet = headerWorkbook.getSheetAt(0);
        Row headerRow = headerSheet.getRow(0);
        for (File file : files) {
            if (!file.equals(headerFile)) {
                FileInputStream input = new FileInputStream(file);
                Workbook workbook = new XSSFWorkbook(input);
                Sheet sheet = workbook.getSheetAt(0);
                // Missing header rows are created, so every other file ends up with the same first
                // row.
                if (sheet.getRow(0) == null) {
                    sheet.createRow(0);
                }
                Row newRow = sheet.getRow(0);
                // Every header cell up to getLastCellNum must exist and hold text, or reading its
                // value fails. The style is cloned into the target workbook because a style
                // belongs to one workbook.
                for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                    Cell headerCell = headerRow.getCell(i);
                    Cell newCell = newRow.createCell(i);
                    newCell.setCellValue(headerCell.getStringCellValue());
                    CellStyle newCellStyle = workbook.createCellStyle();
                    newCellStyle.cloneStyleFrom(headerCell.getCellStyle());
                    newCell.setCellStyle(newCellStyle);
                }
                input.close();
                FileOutputStream output = new FileOutputStream(file);
                workbook.write(output);
                output.close();
            }
        }
        inputStream.close();
    }



}

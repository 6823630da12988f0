/*
 * Merges a directory of temporary .xlsx parts into Excel output, either as one workbook with
 * several sheets (merge) or as several workbooks with one sheet each (mergeIntoMultipleFiles).
 * Parts are sorted by the page number in their names, then prepareEachSheetData groups them into
 * sheets. Each group goes to a ReadTmpFiles2SheetMap task on the supplied executor, and these
 * tasks read parts in parallel and put them in toWriteSheetMap. Meanwhile the calling thread in
 * write or writeMid polls that map and writes the parts strictly in sheet and part order. The two
 * maps and executeFlag are instance state shared by the calling thread and the reader tasks, and
 * each merge call replaces the maps.
 */
package com.quanovio.filedownload.core.util;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.metadata.Sheet;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.listen.ExcelListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeExcelUtils {

    /**
     * Dividing this by eachTmpExcelSize gives how many temp parts go into one sheet or one output
     * file, e.g. 1000000 / 200000 = 5. If this value is smaller the result is 0, and the later
     * divisions by it throw ArithmeticException.
     */
    private int eachSheetMaxSize;
    private List<String> columns;
    private String targetPath;
    private String sourcePath;
    private int eachTmpExcelSize;
    private String taskId;
    private ExecutorService mergeFileExecutorService;
    /**
     * Holds parts that have been read but not yet written, keyed "sheet_part_partCount" with the
     * part counted from 0, e.g. "2_0_5" for the first of five parts of sheet 2. Readers put
     * entries, and the writer loop takes and removes them.
     */
    private Map<String, ToWriteSheetData> toWriteSheetMap;
    /**
     * Maps a sheet number to how many parts it holds. It is filled before any reader task is
     * submitted and is only read afterwards, both by readers and by the writer, to build matching
     * keys.
     */
    private Map<Integer, Integer> eachSheetSizeMap;
    /**
     * A failing reader task clears this so the polling writer loop throws instead of waiting for a
     * part that will never arrive. It is volatile because it is written on reader threads and read
     * on the calling thread.
     */
    private volatile boolean executeFlag = true;
    private static final Logger log = LoggerFactory.getLogger(MergeExcelUtils.class);
    private String mergeFilePath;
    private String mergeFileName;
    /**
     * 按文件名末尾的页码排序（${fileName}_${pageNo}.xlsx），列目录的顺序不保证分页顺序
     */
    private static final Comparator<File> PAGE_ORDER = Comparator.comparingInt(file -> Integer.parseInt(file.getName().substring(file.getName().lastIndexOf('_') + 1, file.getName().lastIndexOf('.'))));

    /**
     * Leaves mergeFilePath and mergeFileName null, so this form suits merge only.
     */
    public MergeExcelUtils(List<String> columns, String sourcePath, String targetPath, int eachSheetMaxSize, int eachTmpExcelSize, String taskId, ExecutorService mergeFileExecutorService) {
        this.columns = columns;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.eachSheetMaxSize = eachSheetMaxSize;
        this.eachTmpExcelSize = eachTmpExcelSize;
        this.taskId = taskId;
        this.mergeFileExecutorService = mergeFileExecutorService;
    }

    /**
     * Adds the output directory and the file-name prefix that mergeIntoMultipleFiles needs.
     */
    public MergeExcelUtils(List<String> columns, String sourcePath, String targetPath, int eachSheetMaxSize, int eachTmpExcelSize, String taskId, ExecutorService mergeFileExecutorService,String mergeFilePath,String mergeFileName) {
        this.columns = columns;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.eachSheetMaxSize = eachSheetMaxSize;
        this.eachTmpExcelSize = eachTmpExcelSize;
        this.taskId = taskId;
        this.mergeFileExecutorService = mergeFileExecutorService;
        this.mergeFilePath = mergeFilePath;
        this.mergeFileName = mergeFileName;
    }

    /**
     * 合并文件
     * @throws FDSException
     */
    public void merge() throws FDSException {
        log.info("## 开始合并文件, taskId: {}", taskId);
        Long startMerge = System.currentTimeMillis();
        int targetSheetIndex = 1;
        //每个sheet页合并的临时文件个数
        int eachSheetNum = eachSheetMaxSize / eachTmpExcelSize;
        ExcelWriter writer = null;
        try {
            // The target is opened before the directory is checked, so targetPath is created or
            // truncated even when nothing gets merged.
            writer = EasyExcelFactory.write(new FileOutputStream(targetPath)).build();
            File sourcePathFile = new File(sourcePath);
            // listFiles returns null when sourcePath is not a readable directory; in that case
            // nothing is merged and no error is raised.
            if (null != sourcePathFile.listFiles()) {
                File[] files = FileUtil.ls(sourcePath);
                // Sorting matters because parts go to sheets and rows in array order. A name
                // without a number between its last '_' and last '.' makes the comparator throw,
                // which surfaces as MERGE_FILE_ERROR.
                Arrays.sort(files, PAGE_ORDER);
                //合并 sheet 页数
                int quotient = sourcePathFile.listFiles().length / eachSheetNum;
                // The sheet count rounds up, e.g. 7 parts at 3 per sheet give 2 + 1 = 3 sheets;
                // these counts only size the maps.
                int remainder = sourcePathFile.listFiles().length % eachSheetNum > 0 ? 1 : 0;
                Map<Integer, File[]> eachSheetFiles = new HashMap<>(quotient + remainder);
                //sheet 页合并队列，读取线程与写入线程并发存取
                toWriteSheetMap = new ConcurrentHashMap<>(quotient + remainder);
                eachSheetSizeMap = new HashMap<>(quotient + remainder);
                //准备各个 sheet 页对应的数据
                int lastSheetIndex = prepareEachSheetData(files, eachSheetNum,
                        targetSheetIndex, eachSheetFiles);
                // One reader task per sheet, so sheets are read in parallel while the parts of one
                // sheet are read in order.
                for (Map.Entry entry : eachSheetFiles.entrySet()) {
                    mergeFileExecutorService.submit(new ReadTmpFiles2SheetMap(entry, taskId));
                }
                // Blocks the calling thread until every sheet's parts are written or a reader has
                // failed.
                write(startMerge, writer, lastSheetIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("## 合并临时文件出错. ex: {}", e.getMessage());
            // Every failure, including a reader failure reported through write, reaches the caller
            // as this one error code.
            throw new FDSException(FDSResponseInfoEnum.MERGE_FILE_ERROR);
        } finally {
            // 关闭流
            if (writer != null) {
                // finish runs on success and on failure alike, so the output stream is closed
                // either way.
                writer.finish();
            }
        }
    }

    /**
     *
     * 分批多个合并文件
     * @throws FDSException
     */
    public void mergeIntoMultipleFiles() throws FDSException {
        log.info("## 开始合并文件, taskId: {}", taskId);
        Long startMerge = System.currentTimeMillis();
        int targetSheetIndex = 1;
        //每个文件合并的临时文件个数
        int eachFileNum = eachSheetMaxSize / eachTmpExcelSize;
        File sourcePathFile = new File(sourcePath);
        // A missing directory throws NullPointerException here, and eachFileNum of 0 throws
        // ArithmeticException; both are outside the try, so they are not turned into FDSException.
        int quotient = Objects.requireNonNull(sourcePathFile.listFiles()).length / eachFileNum;
        int remainder = Objects.requireNonNull(sourcePathFile.listFiles()).length % eachFileNum > 0 ? 1 : 0;
        // The output file count rounds up: 20 parts at 8 per file give 3 files, holding parts 0–7,
        // 8–15 and 16–19.
        int fileNum = quotient + remainder;
        for (int i = 0; i < fileNum; i++) {
            ExcelWriter writer = null;
            try {
                String suffix = i + ".xlsx";
                // The index is appended straight to the prefix, e.g. prefix "report" gives
                // report0.xlsx, report1.xlsx.
                String fileName = mergeFileName + suffix;
                try {
                    File targetFile = new File(mergeFilePath);
                    if (!targetFile.exists()) {
                        FileUtils.forceMkdir(targetFile);
                    }

                } catch (IOException e) {
                    log.error("创建合并文件目录失败", e);
                    // Rethrown so the outer catch turns it into MERGE_FILE_ERROR, which ends the
                    // loop.
                    throw new InterruptedException("创建合并文件目录失败");
                }
                writer = EasyExcelFactory.write(new FileOutputStream(new File(mergeFilePath, fileName))).build();
                if (null != sourcePathFile.listFiles()) {
                    File[] files = FileUtil.ls(sourcePath);
                    Arrays.sort(files, PAGE_ORDER);
                    // 第 i 个文件只合并第 i 组临时文件
                    files = Arrays.copyOfRange(files, i * eachFileNum, Math.min(files.length, (i + 1) * eachFileNum));
                    Map<Integer, File[]> eachSheetFiles = new HashMap<>(fileNum);
                    //sheet 页合并队列，读取线程与写入线程并发存取
                    toWriteSheetMap = new ConcurrentHashMap<>(fileNum);
                    eachSheetSizeMap = new HashMap<>(fileNum);
                    //准备各个 sheet 页对应的数据
                    int lastSheetIndex = prepareEachSheetData(files, eachFileNum,
                            targetSheetIndex, eachSheetFiles);
                    // The slice holds at most eachFileNum parts, so prepareEachSheetData makes a
                    // single sheet and this submits one reader task per output file.
                    for (Map.Entry<Integer, File[]> entry : eachSheetFiles.entrySet()) {
                        mergeFileExecutorService.submit(new ReadTmpFiles2SheetMap(entry, taskId));
                    }
                    // Returns only after this file's parts are all written, so output files are
                    // produced one after another.
                    writeMid(startMerge, writer, lastSheetIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("## 合并临时文件出错. ex: {}", e.getMessage());
                // Files written before the failing one are left in mergeFilePath.
                throw new FDSException(FDSResponseInfoEnum.MERGE_FILE_ERROR);
            } finally {
                // 关闭流
                if (writer != null) {
                    writer.finish();
                }
            }
        }

    }


    /**
     * 临时文件进行 sheet 页划分
     * @param files
     * @param eachSheetNum
     * @param targetSheetIndex
     * @param eachSheetFiles
     * @return
     */
    private int prepareEachSheetData(File[] files, int eachSheetNum,
                                     int targetSheetIndex, Map<Integer, File[]> eachSheetFiles) {
        // Walks the sorted parts with k as each part's overall position. The first part of a sheet
        // opens a new array of eachSheetNum slots, and the following parts fill that array. With 7
        // parts at 3 per sheet, parts 0–2 go to sheet 1, parts 3–5 to sheet 2, and part 6 to sheet
        // 3 with two null slots; the method returns 3.
        int k = 0;
        for (File file : files) {
            int key = k / eachSheetNum + 1;
            if (eachSheetFiles.get(key) != null && eachSheetFiles.get(key).length > 0) {
                // While a sheet is open, targetSheetIndex already points one past it. Subtracting
                // eachSheetNum * (targetSheetIndex - 2) turns k into a slot, e.g. k = 4 with
                // targetSheetIndex 3 and 3 per sheet gives slot 1 of sheet 2.
                int index = k - eachSheetNum * (targetSheetIndex - 2);
                eachSheetFiles.get(targetSheetIndex - 1)[index] = file;
                if (eachSheetSizeMap.get(targetSheetIndex - 1) != null) {
                    eachSheetSizeMap.put(targetSheetIndex - 1, index + 1);
                }
            } else {
                File[] tmpFiles = new File[eachSheetNum];
                tmpFiles[0] = file;
                eachSheetFiles.put(targetSheetIndex, tmpFiles);
                eachSheetSizeMap.put(targetSheetIndex, 1);
                targetSheetIndex = targetSheetIndex + 1;
            }
            k++;
        }
        // With no files, targetSheetIndex stays at 1, so 0 is returned.
        return targetSheetIndex - 1;
    }

    /**
     * write 顺序合并多个文件
     * @param startMerge
     * @param writer
     * @param lastSheetIndex
     * @throws Exception
     */
    private void write(Long startMerge, ExcelWriter writer, int lastSheetIndex) throws Exception {
        try {
            int order = 1;
            int eachSheetInternalOrder = 0;
            // Polls without pausing: each pass builds the key of the next part due and writes it
            // if a reader has put it, otherwise it checks again. Parts go out sheet by sheet and
            // part by part, so rows land in page order whichever reader finishes first.
            do {
                if (!executeFlag) {
                    throw new Exception("## 读取临时文件过程中异常");
                }
                // The last field of the key must equal the length the reader put in its own key;
                // both take it from eachSheetSizeMap.
                String key = order + "_" + eachSheetInternalOrder + "_" + eachSheetSizeMap.get(order);
                ToWriteSheetData toWriteSheetData = toWriteSheetMap.get(key);
                if (toWriteSheetData != null) {
                    log.info("## taskId: {}, 开始写入第 {} Sheet页, 第 {} 部分, 共 {} 行", taskId, order, (eachSheetInternalOrder + 1), toWriteSheetData.getEachSheetData().size());
                    writer.write0(toWriteSheetData.getEachSheetData(), toWriteSheetData.getSheet());
                    // Removing the written part shrinks the map, which the readers check to
                    // throttle themselves.
                    toWriteSheetMap.remove(key);
                    log.info("## taskId: {}, 结束写入第 {} Sheet页, 第 {} 部分", taskId, order, (eachSheetInternalOrder + 1));
                    eachSheetInternalOrder = eachSheetInternalOrder + 1;
                    // A sheet is done once its written count equals its part count, e.g. after
                    // part index 2 of a 3-part sheet.
                    if (eachSheetInternalOrder == eachSheetSizeMap.get(order)) {
                        order = order + 1;
                        eachSheetInternalOrder = 0;
                    }
                }
            } while (order - 1 != lastSheetIndex);
            log.info("## 结束合并文件, taskId: {}, 耗时 {}ms", taskId, System.currentTimeMillis() - startMerge);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("## 写入出错.ex: {}  ", e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    /**
     * write 顺序合并多个文件
     * @param startMerge
     * @param writer
     * @param lastSheetIndex
     * @throws Exception
     */
    private void writeMid(Long startMerge, ExcelWriter writer, int lastSheetIndex) throws Exception {
        // Runs the same ordered polling as write over the single sheet prepared for one output
        // file; only the log wording differs.
        try {
            int order = 1;
            int eachSheetInternalOrder = 0;
            do {
                if (!executeFlag) {
                    throw new Exception("## 读取临时文件过程中异常");
                }
                String key = order + "_" + eachSheetInternalOrder + "_" + eachSheetSizeMap.get(order);
                ToWriteSheetData toWriteSheetData = toWriteSheetMap.get(key);
                if (toWriteSheetData != null) {
                    log.info("## taskId: {}, 开始写入第 {} 个文件, 第 {} 部分, 共 {} 行", taskId, order, (eachSheetInternalOrder + 1), toWriteSheetData.getEachSheetData().size());
                    writer.write0(toWriteSheetData.getEachSheetData(), toWriteSheetData.getSheet());
                    toWriteSheetMap.remove(key);
                    log.info("## taskId: {}, 结束写入第 {} Sheet页, 第 {} 部分", taskId, order, (eachSheetInternalOrder + 1));
                    eachSheetInternalOrder = eachSheetInternalOrder + 1;
                    if (eachSheetInternalOrder == eachSheetSizeMap.get(order)) {
                        order = order + 1;
                        eachSheetInternalOrder = 0;
                    }
                }
            } while (order - 1 != lastSheetIndex);
            log.info("## 结束合并文件, taskId: {}, 耗时 {}ms", taskId, System.currentTimeMillis() - startMerge);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("## 写入出错.ex: {}  ", e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 读取单个临时文件的处理
     *
     * @param file
     * @param sheetPartIndex
     * @return
     */
    private List<List<String>> readTmpExcel(File file, int sheetPartIndex) throws Exception {
        // Starts empty, so a part that the listener does not report as fully analysed yields no
        // rows. That empty list is still queued and counted as a written part.
        List<List<String>> list = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(file)) {
            ExcelListener excelListener = new ExcelListener(sheetPartIndex, columns);
            // Streams sheet 1 of the part by SAX into the listener, which is given the part index
            // and the column list.
            EasyExcelFactory.readBySax(inputStream, new Sheet(1, 0), excelListener);
            if (excelListener.getIsAllAnalysed()) {
                list = excelListener.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("## 读取临时文件出错. ex:{} ", e.getMessage());
            throw new Exception(e.getMessage());
        }
        return list;
    }

    /**
     * Reads every part of one sheet in slot order and queues each as a ToWriteSheetData. Its entry
     * is one sheet number with its slot array from prepareEachSheetData.
     */
    class ReadTmpFiles2SheetMap implements Runnable {

        private Map.Entry entry;
        private String taskId;

        private ReadTmpFiles2SheetMap(Map.Entry entry, String taskId) {
            this.entry = entry;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                int j = 0;
                int lastSize = 0;
                int length = eachSheetSizeMap.get(entry.getKey());
                for (File file : (File[]) entry.getValue()) {
                    // The trailing slots of the last sheet are null and skipped, so j counts only
                    // real parts, from 0 to length - 1.
                    if (file != null) {
                        // Sleeps once per part while more than 20 parts wait to be written, which
                        // slows readers that outrun the writer; it does not wait for the map to
                        // shrink.
                        if (toWriteSheetMap.size() > 20) {
                            // 控制增长速度
                            Thread.sleep(500);
                        }
                        List<List<String>> list = readTmpExcel(file, j);
                        Sheet sheet = new Sheet(Integer.valueOf(entry.getKey().toString()), 0);
                        sheet.setSheetName("sheet" + entry.getKey());
                        // The start row is the row count of the part read just before this one, or
                        // 0 for the first part.
                        sheet.setStartRow(lastSize);
                        sheet.setAutoWidth(Boolean.TRUE);
                        String key = entry.getKey() + "_" + j + "_" + length;
                        toWriteSheetMap.put(key, new ToWriteSheetData(list, sheet));
                        log.info("## 已准备完毕taskId: {} , 第 {} Sheet页, 第 {} 部分数据",
                                taskId, entry.getKey(), (j + 1));
                        lastSize = list.size();
                        j++;
                    }
                }
                log.info("## 已准备完毕taskId: {} , 第 {} Sheet页数据, 耗时: {}",
                        taskId, entry.getKey(), System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Lets the writer loop stop with an error; the remaining parts of this sheet are
                // not read.
                executeFlag = false;
                e.printStackTrace();
                log.error("## 读取sheet页相应的临时文件出错. ex: {} ", e);
            }
        }
    }

}

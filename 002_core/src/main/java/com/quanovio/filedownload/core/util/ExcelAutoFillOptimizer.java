package com.quanovio.filedownload.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>类名 ExcelAutoFillOptimizer 用于高效填充 Excel 文件中的序号列。</p>
 * <p>功能 通过线程池并行处理目录下的 .xlsx 文件，为每个工作表填充序号列。</p>
 **/
public class ExcelAutoFillOptimizer {

    // 日志记录器。
    private static final Logger log = LoggerFactory.getLogger(ExcelAutoFillOptimizer.class);
    // 文件合并线程池 bean 名称。
    private static final String FILE_MERGE_POOL = "mergeFilePool";

    /**
     * 自动填充指定目录下所有 Excel 文件的序号。
     *
     * @param directoryPath Excel 文件所在目录路径
     * @throws InterruptedException 当线程被中断时抛出
     */
    public static void autoFillSerialNumber(String directoryPath) throws InterruptedException {
        // 获取指定目录下的所有文件
        File[] files = new File(directoryPath).listFiles();
        // 如果文件列表为空，直接返回
        if (files == null) {
            // listFiles gives null when the path is not a readable directory; an empty directory
            // gives an empty array, so the latch starts at zero and await returns at once.
            return;
        }

        // 获取用于文件合并的线程池
        ExecutorService executor = (ExecutorService) SpringUtil.getBean(FILE_MERGE_POOL);
        // 初始化 CountDownLatch，用于等待所有任务完成
        CountDownLatch latch = new CountDownLatch(files.length);

        // 遍历目录下的所有文件
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".xlsx")) { // 只处理 .xlsx 文件
                executor.submit(() -> {
                    try {
                        processExcelFile(file); // 处理 Excel 文件
                    } finally {
                        // Counting down in finally means a file that fails still releases the
                        // waiting caller.
                        latch.countDown(); // 任务完成后减少计数
                    }
                });
            } else {
                // The latch counts every entry, not just .xlsx files, so each skipped entry must
                // count down here or await never returns.
                latch.countDown(); // 非目标文件，任务直接完成
            }
        }

        latch.await(); // 等待所有任务完成
    }

    /**
     * 处理单个 Excel 文件，填充序号列。
     *
     * @param file Excel 文件对象
     */
    private static void processExcelFile(File file) {
        // The whole workbook is read into memory and filled before the output stream opens,
        // because opening FileOutputStream on the same file truncates it.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            // 遍历所有工作表
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                XSSFSheet sheet = workbook.getSheetAt(s);
                XSSFRow headerRow = sheet.getRow(0); // 获取头部行

                // 如果头部行存在，处理序号列
                if (headerRow != null) {
                    int serialNumberIndex = findOrCreateSerialNumberColumn(headerRow); // 查找或创建序号列
                    fillSerialNumberInBatches(sheet, serialNumberIndex); // 批量填充序号
                }
            }
            // 使用 try-with-resources 语句来自动关闭资源
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                workbook.write(outputStream); // 写入输出流
                log.info("在文件{}中填充序号完成！", file.getName());
            }
        } catch (Exception e) {
            // Errors are logged per file and not rethrown, so other files still run and the
            // caller's await still completes.
            log.error("填充序号异常：{}", e.getMessage()); // 记录异常
        }
    }

    /**
     * 查找或创建序号列。
     *
     * @param headerRow 头部行
     * @return 序号列的索引
     */
    private static int findOrCreateSerialNumberColumn(XSSFRow headerRow) {
        int serialNumberIndex = -1;
        // 遍历头部行，查找序号列
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            XSSFCell cell = headerRow.getCell(i);
            if (cell != null && "序号".equals(cell.toString())) {
                serialNumberIndex = i; // 找到序号列
                break;
            }
        }

        // 如果没有找到序号列，在表头最后一列之后创建一个新列
        if (serialNumberIndex == -1) {
            int newIndex = Math.max(headerRow.getLastCellNum(), 0);
            headerRow.createCell(newIndex).setCellValue("序号"); // 创建序号列
            return newIndex; // 返回新列的索引
        }

        return serialNumberIndex; // 返回找到的序号列的索引
    }

    /**
     * 批量填充序号列。
     *
     * @param sheet              当前工作表
     * @param serialNumberIndex  序号列的索引
     */
    private static void fillSerialNumberInBatches(XSSFSheet sheet, int serialNumberIndex) {
        int lastRowNum = sheet.getLastRowNum(); // 获取最后一行的索引
        // A last row index of 0 means only the header row is present, so there is nothing to
        // number.
        if (lastRowNum <= 0) {
            return; // 如果没有数据行，直接返回
        }

        // 循环填充序号
        for (int i = 1; i <= lastRowNum; i++) { // 从第一行开始填充
            // Each row gets its own index as serial, so row 1 gets 1 and row 5 gets 5; missing
            // rows are created so the numbers have no gaps.
            XSSFRow row = sheet.getRow(i);
            if (row == null) {
                row = sheet.createRow(i); // 如果行为空，创建新行
            }

            XSSFCell cell = row.getCell(serialNumberIndex);
            if (cell == null) {
                cell = row.createCell(serialNumberIndex); // 创建序号单元格
            }

            // 填充序号
            cell.setCellValue(i); // 填充当前行序号
        }
    }
}

/*
 * Builds one Excel workbook in memory from paged query results. writeTempFile only records each
 * page's row count, keeps the response and adds the count to the shared success total.
 * generateFile either returns the first result's path for a single-page query, or sorts the held
 * pages by page number, groups them into sheets and writes every sheet under the same ordered
 * header.
 */
package com.quanovio.filedownload.core.model.business.template;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.model.business.bo.PartitionResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.FileMapping;
import com.quanovio.filedownload.core.model.business.vo.HttpResponseData;
import com.quanovio.filedownload.core.util.Profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;

@Slf4j
public class GeneralExcelTemplateByMemory extends GeneralExcelTemplate {

    /**
     * Row cap per sheet; divided by Consts.PAGE_SIZE_NUM to get how many whole pages fit on one
     * sheet.
     */
    private static final int EACH_SHEET_MAX_SIZE = 50000;

    public GeneralExcelTemplateByMemory(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    @Override
    public PartitionResult writeTempFile(HttpResponseData<JSONObject> response, TaskProgress taskProgress) {
        // Nothing is written to disk here; the page's rows stay inside the result until
        // generateFile runs.
        PartitionResult partitionResult = PartitionResult.builder().doneNum(response.getRows().size())
                .response(response).build();

        // With a null taskProgress the result is returned without touching counters or logging.
        if (taskProgress != null) {
            taskProgress.getSuccessTotal().addAndGet(partitionResult.getDoneNum());

            log.info("## 分片写... taskId: {}, 分片完成数：{}， 成功总数: {}，失败总数：{}。分片处理耗时: {}ms", getTaskIdentity().getTaskId(),
                    partitionResult.getDoneNum(), taskProgress.getSuccessTotal().get(),
                    taskProgress.getFailTotal().get(), Profiler.end());
        }

        return partitionResult;
    }

    @Override
    public String generateFile(List<PartitionResult> resultList, TaskProgress taskProgress) throws Exception {

        // Single-page case: no workbook is built; the first result's row count is added to the
        // success total and its path is returned.
        if (isQueryOnePage()) {
            PartitionResult partitionResult = resultList.get(0);
            taskProgress.getSuccessTotal().addAndGet(partitionResult.getDoneNum());
            return partitionResult.getPath();
        } else {
            // Each header name becomes a one-element list, EasyExcel's shape for a one-row header,
            // ordered by ascending headOrder; a null headOrder makes the sort throw.
            List<List<String>> head = this.getMappingList().stream().sorted(Comparator.comparing(FileMapping::getHeadOrder))
                    .map(FileMapping::getHeadName).map(Arrays::asList).collect(Collectors.toList());
            String targetFilePath = this.getTaskIdentity().getTargetFilePathForGeneral();
            // 校验文件路径
            File targetFile = new File(this.getTaskIdentity().getTargetFileDirForGeneral());
            if (!targetFile.exists()) {
                FileUtils.forceMkdir(targetFile);
            }
            writeToManySheet(head, targetFilePath, convertToSheetMap(resultList));
            return targetFilePath;
        }
    }

    // 将结果集按 EACH_SHEET_MAX_SIZE 分多 sheet
    private Map<Integer, List<List<Object>>> convertToSheetMap(List<PartitionResult> resultList) {
        // Needs a non-empty list; the total comes from the first result's response only.
        int totalPages = resultList.get(0).getResponse().getTotal(), sheetNo = 1;
        log.info("** 总页数：{},设置的值页数：{}", totalPages, Consts.PAGE_SIZE_NUM);
        // Example: if PAGE_SIZE_NUM were 1000, 50000 / 1000 gives 50 pages per sheet; a page size
        // above 50000 gives 0 and the next division throws ArithmeticException.
        int maxPageNumsEachSheet = EACH_SHEET_MAX_SIZE / Consts.PAGE_SIZE_NUM;
        // sheet 数量
        int sheetNums = totalPages / maxPageNumsEachSheet + 1;
        Map<Integer, List<List<Object>>> sheetMap = new HashMap<>(sheetNums);

        // Sorting by page number keeps rows in page order and lets sheetNo only move forward.
        List<HttpResponseData<JSONObject>> sortedPages = resultList.stream()
                .map(PartitionResult::getResponse)
                .sorted(Comparator.comparingInt(HttpResponseData::getPageNo))
                .collect(Collectors.toList());

        for (HttpResponseData<JSONObject> result : sortedPages) {
            List<List<Object>> sheetRows = sheetMap.getOrDefault(sheetNo, new ArrayList<>(maxPageNumsEachSheet));
            sheetMap.putIfAbsent(sheetNo, sheetRows);

            // Page 51 with 50 pages per sheet passes 50 * 1 and moves to sheet 2; sheetNo advances
            // by at most one per page.
            if (sheetNo <= sheetNums && result.getPageNo() > maxPageNumsEachSheet * sheetNo) {
                sheetNo++;
                sheetRows = sheetMap.getOrDefault(sheetNo, new ArrayList<>(maxPageNumsEachSheet));
                sheetMap.putIfAbsent(sheetNo, sheetRows);
            }

            sheetRows.addAll(mapColumns(result.getRows()));
        }
        return sheetMap;
    }

    private static void writeToManySheet(List<List<String>> head, String filePath, Map<Integer, List<List<Object>>> sheetMap) {
        ExcelWriter excelWriter = null;
        try {
            excelWriter = EasyExcelFactory.write(filePath).build();
            for (Map.Entry<Integer, List<List<Object>>> sheetEntry : sheetMap.entrySet()) {
                WriteSheet writeSheet = EasyExcelFactory
                        .writerSheet(sheetEntry.getKey(), "sheet" + sheetEntry.getKey()).head(head).build();
                excelWriter.write(sheetEntry.getValue(), writeSheet);
            }
        } finally {
            if (excelWriter != null) {
                // finish runs in finally so the workbook is closed even if a sheet write throws.
                excelWriter.finish();
            }
        }
    }
}

/*
 * Callable task that turns its files into path strings and passes them, with targetMergeFileName,
 * to SXSSFExcelMergeUtil.mergeExcelFiles to build one xlsx.
 */
package com.quanovio.filedownload.core.model.business.bo;

import com.quanovio.filedownload.core.util.SXSSFExcelMergeUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合并单个excel到单个excel的分区任务实体
 *
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderClassName = "MergePartitionRequestBuilder")
@Data
public class MergePartitionRequest implements Callable<Object> {

    // 日志
    private static final Logger log = LoggerFactory.getLogger(MergePartitionRequest.class);
    // 待合并的文件
    private List<File> files;

    // 合并完成文件存放路径
    private String targetMergeFileName;


    @Override
    public Object call() throws Exception {
        List<String> mergeFilePathList = files.stream()
                .map(File::getPath)
                .collect(Collectors.toList());
        SXSSFExcelMergeUtil.mergeExcelFiles(mergeFilePathList, targetMergeFileName);
        // Returns the target name as it was given, once mergeExcelFiles returns without throwing.
        return targetMergeFileName;
    }
}

/*
 * Receives an uploaded template file with its business center id and accepts it only when the
 * original file name has an allowed extension.
 */
package com.quanovio.filedownload.core.model.template.request;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.hibernate.validator.constraints.NotBlank;
import org.springframework.web.multipart.MultipartFile;

@Data
@Slf4j
public class UploadTemplateReqVO implements Serializable {

    private static final long serialVersionUID = -6832430577733667769L;

    private MultipartFile file;

    @NotBlank
    private String businessCenterId;

    public String checkAndGetFileName() {
        String originalFileName = file.getOriginalFilename();
        // The suffix test is case-sensitive, so report.XML is rejected while report.xlsx passes; a
        // missing file or original name throws NullPointerException here.
        if (!(originalFileName.endsWith(".xml") || originalFileName.endsWith(".xlsx"))) {
            log.warn("## 文件模板非xml文件 ...");
            throw new FDSException(FDSResponseInfoEnum.FILE_TEMPLATE_NOT_XML);
        }
        return originalFileName;
    }
}

/*
 * Holds the code, message and table info returned by the flexible-table export call.
 */
package com.quanovio.filedownload.core.model.business.vo;

import lombok.Data;

/**
 * 灵活表格导出接口的响应体，code 为 "0" 表示成功
 */
@Data
public class NimbleResponse {

    private String code;

    private String message;

    /**
     * 表格信息
     */
    private NimbleExcelInfo data;
}

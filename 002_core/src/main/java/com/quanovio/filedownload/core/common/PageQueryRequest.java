package com.quanovio.filedownload.core.common;

import lombok.Data;

/**
 * 分页查询请求
 */
@Data
public class PageQueryRequest {
    /** 页码，从1开始 */
    private Integer pageNo = 1;
    /** 每页条数 */
    private Integer pageSize = 10;
}

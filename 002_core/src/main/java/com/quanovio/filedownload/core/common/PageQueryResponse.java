/*
 * Builds the paged-list body wrapped in a BaseResponse success, either from a PageHelper PageInfo
 * or from a Page plus a row list passed in separately.
 */
package com.quanovio.filedownload.core.common;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageInfo;

import java.util.List;

import lombok.Data;

/**
 * 分页查询响应
 */
@Data
public class PageQueryResponse {
    private Integer pageNo;
    private Integer pageSize;
    /**
     * Counts matching records across all pages, unlike rows, which holds only the current page.
     */
    private Long recordsTotal;
    /** 总页数 */
    private Integer total;
    private List<?> rows;

    private static BaseResponse<PageQueryResponse> success(int pageNo, int pageSize, long recordsTotal, int total, List<?> rows) {
        PageQueryResponse response = new PageQueryResponse();
        response.setPageNo(pageNo);
        response.setPageSize(pageSize);
        response.setRecordsTotal(recordsTotal);
        response.setTotal(total);
        response.setRows(rows);
        return BaseResponse.success(response);
    }

    public static BaseResponse<PageQueryResponse> success(PageInfo<?> pageInfo) {
        return success(pageInfo.getPageNum(), pageInfo.getPageSize(), pageInfo.getTotal(), pageInfo.getPages(), pageInfo.getList());
    }

    /**
     * The counts come from page, but rows are used as given, so they may be of a different type
     * than the page's elements.
     */
    public static BaseResponse<PageQueryResponse> success(Page<?> page, List<?> rows) {
        return success(page.getPageNum(), page.getPageSize(), page.getTotal(), page.getPages(), rows);
    }
}

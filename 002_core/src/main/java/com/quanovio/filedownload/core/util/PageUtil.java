/*
 * Builds a Page from optional paging input. A page number above 1 is kept, with a null size
 * defaulting to 10. Otherwise the page becomes 1 when it is null or below 1, and the size becomes
 * 10 when it is null or below 1.
 */
package com.quanovio.filedownload.core.util;

import com.quanovio.plugin.db.Page;

public class PageUtil {

    public static <T> Page<T> getPage(Integer pageNo, Integer pageSize) {
        Page<T> page = null;
        if (pageNo != null && pageNo > 1) {
            page = new Page<>(pageNo, pageSize != null ? pageSize : 10); // 分页查询
        } else {
            page = new Page<>();
            pageNo = pageNo == null || pageNo < 1 ? 1 : pageNo;
            pageSize = pageSize == null || pageSize < 1 ? 10 : pageSize;
            page.setPageNo(pageNo);
            page.setPageSize(pageSize);
        }
        return page;
    }
}

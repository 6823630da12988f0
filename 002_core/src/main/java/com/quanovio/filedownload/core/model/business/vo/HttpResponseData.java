package com.quanovio.filedownload.core.model.business.vo;

import java.util.Collections;
import java.util.List;

import lombok.Data;

/**
 * 数据服务分页响应中的 data 部分：
 * {"pageNo":1,"total":<总页数>,"recordsTotal":<总记录数>,"rows":[...]}
 */
@Data
public class HttpResponseData<T> {

    /**
     * 当前页码，从1开始
     */
    private int pageNo;

    /**
     * 总页数（不是记录数）
     */
    private int total;

    /**
     * 总记录数
     */
    private int recordsTotal;

    /**
     * 当前页数据
     */
    private List<T> rows;

    /**
     * A page without a rows array is read as an empty page, so callers can size and map it.
     */
    public List<T> getRows() {
        return rows == null ? Collections.emptyList() : rows;
    }
}

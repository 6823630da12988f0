package com.quanovio.filedownload.core.model.business.vo;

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
    private Integer pageNo;

    /**
     * 总页数（不是记录数）
     */
    private Integer total;

    /**
     * 总记录数
     */
    private Integer recordsTotal;

    /**
     * 当前页数据
     */
    private List<T> rows;
}

/*
 * PartitionRequest parses each page body into this object and hands its data, with rows as JSON
 * objects, to the template.
 */
package com.quanovio.filedownload.core.model.business.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 数据服务分页接口的响应体，code 为 "0" 表示成功
 */
@Data
public class PageableResponse {

    private String code;

    private String message;

    /**
     * 分页数据
     */
    private HttpResponseData<JSONObject> data;
}

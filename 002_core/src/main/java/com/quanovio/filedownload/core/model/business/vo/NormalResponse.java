/*
 * Holds the code, the message and an untyped JSON data object from a non-paged data-service call.
 */
package com.quanovio.filedownload.core.model.business.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 数据服务非分页接口的响应体，code 为 "0" 表示成功
 */
@Data
public class NormalResponse {

    private String code;

    private String message;

    private JSONObject data;
}

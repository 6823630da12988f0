package com.quanovio.filedownload.core.model.notice.response;

import lombok.Data;

/**
 * 通知中心发送消息的返回结果，由通知中心响应同名复制而来
 */
@Data
public class SncMsgRspVO {
    /**
     * 返回码，"0" 为成功
     */
    private String code;
    /**
     * 返回信息
     */
    private String message;
}

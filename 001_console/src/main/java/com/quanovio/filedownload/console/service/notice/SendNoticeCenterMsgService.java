package com.quanovio.filedownload.console.service.notice;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.model.notice.request.SncMsgReqVO;
import com.quanovio.filedownload.core.model.notice.response.SncMsgRspVO;

/**
 * 发送通知中心消息所用接口
 */
public interface SendNoticeCenterMsgService {

    /**
     * 仅发送消息服务
     */
    SncMsgRspVO sendOnlyMessage(SncMsgReqVO reqBO) throws FDSException;

    /**
     * 提供内部调用发送消息
     */
    SncMsgRspVO sendMsgByConfigId(Long noticeConfigId, String json, String phoneNum, String mail) throws FDSException;
}

/*
 * Sends messages to an external notice center over HTTP. sendMsgByConfigId checks its inputs and
 * loads the stored configuration through the config service. It then builds a request carrying the
 * configured URL, template id, template type and send platform, and hands it to sendOnlyMessage.
 * That method copies the request into the notice center's message object, posts it as JSON, maps
 * the reply back, and turns any failure into an FDSException.
 */
package com.quanovio.filedownload.console.service.notice.impl;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.notice.NoticeCenterConfigService;
import com.quanovio.filedownload.console.service.notice.SendNoticeCenterMsgService;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.notice.request.NoticeReqVO;
import com.quanovio.filedownload.core.model.notice.request.SncMsgReqVO;
import com.quanovio.filedownload.core.model.notice.response.NoticeRspVO;
import com.quanovio.filedownload.core.model.notice.response.SncMsgRspVO;
import com.quanovio.filedownload.core.okhttp.OkHttpUtil;
import com.quanovio.notify.notifyCenter.base.BaseBo;
import com.quanovio.notify.notifyCenter.bo.MessageOnlyBO;

import java.util.Collections;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class SendNoticeCenterMsgServiceImpl implements SendNoticeCenterMsgService {

    private static final Logger log = LogManager.getLogger(SendNoticeCenterMsgServiceImpl.class);

    @Resource
    NoticeCenterConfigService noticeCenterConfigService;

    /**
     * URL of the notice center's send endpoint, read from configuration; only sendMsgByConfigId
     * uses it, while direct callers of sendOnlyMessage supply their own.
     */
    @Value("${com.quanovio.notify.notifycenter.sendmsg}")
    private String sendMsgUrl;

    @Override
    public SncMsgRspVO sendOnlyMessage(SncMsgReqVO reqBO) throws FDSException {
        SncMsgRspVO rspBO = new SncMsgRspVO();
        Assert.notNull(reqBO.getSendMsgUrl(), "sendMsgUrl is null");
        MessageOnlyBO messageOnlyBO = new MessageOnlyBO();
        // Properties are copied by matching names, so only fields that the request and
        // MessageOnlyBO share reach the notice center.
        BeanUtils.copyProperties(reqBO, messageOnlyBO);
        log.info("send msg req param->{}", JSON.toJSONString(messageOnlyBO));
        try {
            String result = OkHttpUtil.postWithJson(reqBO.getSendMsgUrl(), JSON.toJSONString(messageOnlyBO));
            log.info("send msg rsp param->{}", result);
            BaseBo baseBo = JSON.parseObject(result, BaseBo.class);
            // 判断是否有返回值
            if (baseBo == null) {
                throw new FDSException(FDSResponseInfoEnum.NOTICE_CENTER_NULL_RETURN);
            }
            // The notice center signals success with the code string "0"; any other code is
            // treated as a failed send.
            if (!"0".equals(baseBo.getCode())) {
                throw new FDSException("err in send msg ->" + baseBo.getMessage());
            }
            BeanUtils.copyProperties(baseBo, rspBO);
        } catch (Exception e) {
            // This catch also wraps the FDSExceptions thrown above, so callers always get a new
            // FDSException whose message includes the original exception's text.
            log.error("err in send msg ->{}", e);
            throw new FDSException("err in send msg->" + e);
        }
        return rspBO;
    }

    @Override
    public SncMsgRspVO sendMsgByConfigId(final Long noticeConfigId, final String json, final String phoneNum, final String mail) throws FDSException {
        log.info("发送通知中心消息入参：noticeConfigId->{},json->{},phoneNum->{},mail->{}", noticeConfigId, json, phoneNum, mail);
        // The config id and the template parameters are required; phone number and mail are
        // optional.
        if (noticeConfigId == null || StringUtils.isEmpty(json)) {
            // 模板id或参数为空
            throw new FDSException(FDSResponseInfoEnum.NOTICE_CENTER_PARAM_ERROR);
        }
        // A config id that detail cannot find, including one filtered out by its authority check,
        // is reported as the same parameter error.
        NoticeRspVO rsp = noticeCenterConfigService.detail(new NoticeReqVO(noticeConfigId));
        if (rsp == null) {
            throw new FDSException(FDSResponseInfoEnum.NOTICE_CENTER_PARAM_ERROR);
        }
        SncMsgReqVO msgReqVO = new SncMsgReqVO();
        msgReqVO.setSendMsgUrl(sendMsgUrl);
        msgReqVO.setTemplateParam(json);
        msgReqVO.setSendPlatform(rsp.getSendPlatform());
        msgReqVO.setTemplateId(rsp.getNoticeTemplateId());
        // The stored template type is sent as a one-element list.
        msgReqVO.setTemplateTypes(Collections.singletonList(rsp.getNoticeTemplateTypes()));

        // Empty phone or mail values are left unset rather than sent as empty strings.
        if (!StringUtils.isEmpty(phoneNum)) {
            msgReqVO.setPhoneNum(phoneNum);
        }
        if (!StringUtils.isEmpty(mail)) {
            msgReqVO.setMail(mail);
        }
        return sendOnlyMessage(msgReqVO);
    }
}

/*
 * Declares the operations on notice center configurations: a paged query, a full listing, a lookup
 * by config id, and add, update and delete, each driven by a notice request object.
 */
package com.quanovio.filedownload.console.service.notice;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.model.notice.request.NoticeReqVO;
import com.quanovio.filedownload.core.model.notice.response.NoticeRspVO;

import java.util.List;

public interface NoticeCenterConfigService {

    BaseResponse<PageQueryResponse> pageQueryList(NoticeReqVO noticeReqVO);

    List<NoticeRspVO> listAll();

    NoticeRspVO detail(NoticeReqVO reqBO);

    void add(NoticeReqVO reqBO);

    void update(NoticeReqVO reqBO);

    void delete(NoticeReqVO reqBO);
}

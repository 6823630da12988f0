/*
 * Routes notice-center configuration requests for paging, listing, detail, add, update and delete
 * to NoticeCenterConfigService. No endpoint applies a validation group, so the same NoticeReqVO
 * body passes through unchecked and each service method decides which fields it needs. The paged
 * list returns the service's response directly. listAll and detail wrap the service result in a
 * success response, and the write endpoints return an empty success once the service call returns.
 */
package com.quanovio.filedownload.console.controller.notice;

import com.quanovio.filedownload.console.service.notice.NoticeCenterConfigService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.model.notice.request.NoticeReqVO;
import com.quanovio.filedownload.core.model.notice.response.NoticeRspVO;

import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/noticeConfig")
public class NoticeCenterConfigController {

    private static final Logger log = LogManager.getLogger(NoticeCenterConfigController.class);

    @Resource
    private NoticeCenterConfigService noticeCenterConfigService;

    @RequestMapping("/list")
    BaseResponse<PageQueryResponse> list(@RequestBody NoticeReqVO noticeReqVO) {
        return noticeCenterConfigService.pageQueryList(noticeReqVO);
    }

    @RequestMapping("/listAll")
    BaseResponse<List<NoticeRspVO>> listAll() {
        // Takes no body, so it returns whatever full list the service gives rather than a page.
        return BaseResponse.success(noticeCenterConfigService.listAll());
    }

    @RequestMapping("/detail")
    BaseResponse<NoticeRspVO> detail(@RequestBody NoticeReqVO noticeReqVO) {
        return BaseResponse.success(noticeCenterConfigService.detail(noticeReqVO));
    }

    @RequestMapping("/add")
    BaseResponse add(@RequestBody NoticeReqVO noticeReqVO) {
        // If the service throws, no success response is built; the exception propagates out of
        // this method.
        noticeCenterConfigService.add(noticeReqVO);
        return BaseResponse.success();
    }

    @RequestMapping("/update")
    BaseResponse update(@RequestBody NoticeReqVO noticeReqVO) {
        noticeCenterConfigService.update(noticeReqVO);
        return BaseResponse.success();
    }

    @RequestMapping("/delete")
    BaseResponse delete(@RequestBody NoticeReqVO noticeReqVO) {
        noticeCenterConfigService.delete(noticeReqVO);
        return BaseResponse.success();
    }
}

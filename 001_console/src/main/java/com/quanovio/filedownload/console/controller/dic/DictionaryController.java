/*
 * Exposes one JSON endpoint that forwards a dictionary query body to DictionaryService and returns
 * that service's response unchanged, so paging and the shape of the result are decided there.
 */
package com.quanovio.filedownload.console.controller.dic;

import com.quanovio.filedownload.console.service.dic.DictionaryService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryReqBo;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryRspBo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/dic")
public class DictionaryController {

    private static final Logger log = LogManager.getLogger(DictionaryController.class);

    @Autowired
    private DictionaryService dictionaryService;

    @RequestMapping("/query")
    @ResponseBody
    BaseResponse<DictionaryRspBo> query(@RequestBody DictionaryReqBo dictionaryReqBo) {
        // The service builds the BaseResponse itself, and no validation group is applied, so a
        // body with missing fields reaches the service as sent.
        return dictionaryService.queryPageDictionaryList(dictionaryReqBo);
    }
}

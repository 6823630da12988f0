/*
 * Declares two dictionary lookups keyed by a parent code. One returns the matching entries as a
 * list, and the other returns them as a code-to-title map.
 */
package com.quanovio.filedownload.console.service.dic;

import com.quanovio.filedownload.core.atom.TranslateRspBo;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryReqBo;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryRspBo;

public interface DictionaryService {

    /**
     * 字典列表查询
     * @param reqBo
     */
    BaseResponse<DictionaryRspBo> queryPageDictionaryList(DictionaryReqBo reqBo);


    BaseResponse<TranslateRspBo> queryDictionaryByPCode(DictionaryReqBo dictionaryReqBo);

}

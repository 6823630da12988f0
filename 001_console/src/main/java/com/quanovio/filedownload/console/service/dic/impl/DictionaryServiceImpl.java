/*
 * Serves dictionary entries that share a parent code, read through DicDictionaryMapper with a
 * condition object that holds only pCode. Both public methods first run verification. If it
 * rejects the request, they return a FAIL_CODE response carrying its message. Otherwise they run
 * the same query and differ only in the result shape: a list of DictionaryDataBo or a
 * code-to-title map.
 */
package com.quanovio.filedownload.console.service.dic.impl;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.dic.DictionaryService;
import com.quanovio.filedownload.core.atom.TranslateRspBo;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.DicDictionaryPO;
import com.quanovio.filedownload.core.dao.mapper.DicDictionaryMapper;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryDataBo;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryReqBo;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryRspBo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DictionaryServiceImpl implements DictionaryService {

    @Autowired
    private DicDictionaryMapper dicDictionaryMapper;

    /**
     * 字典列表查询
     * @param reqBo
     */
    @Override
    public BaseResponse<DictionaryRspBo> queryPageDictionaryList(DictionaryReqBo reqBo){

        BaseResponse<DictionaryRspBo> retBo = new BaseResponse<>();

        // A non-null message rejects the request before any database access, and the response then
        // has no data set.
        String errorMessage = verification(reqBo);
        if(errorMessage != null){
            retBo.setCode(BaseResponse.FAIL_CODE);
            retBo.setMessage(errorMessage);
            return retBo;
        }

        //入参
        DicDictionaryPO reqPo = new DicDictionaryPO();
        reqPo.setPCode(reqBo.getPCode());

        //数据库查询
        List<DicDictionaryPO> dicPos = dicDictionaryMapper.getListByCondition(reqPo);

        //DicDictionaryPO转DictionaryDataBo
        List<DictionaryDataBo> codes = JSON.parseArray(JSON.toJSONString(dicPos), DictionaryDataBo.class);

        DictionaryRspBo data = new DictionaryRspBo();
        data.setCodes(codes);

        retBo.setCode(BaseResponse.SUCCESS_CODE);
        retBo.setMessage("success");
        retBo.setData(data);

        return retBo;
    }


    /**
     * 获取字典表数据
     * @param dictionaryReqBo
     * @return
     */
    @Override
    public BaseResponse<TranslateRspBo> queryDictionaryByPCode(DictionaryReqBo dictionaryReqBo) {
        BaseResponse<TranslateRspBo> retBo = new BaseResponse<>();

        TranslateRspBo translateRspBo = new TranslateRspBo();
        Map<String, String> maps = new HashMap<String, String>();

        String errorMessage = verification(dictionaryReqBo);
        if(errorMessage != null){
            retBo.setCode(BaseResponse.FAIL_CODE);
            retBo.setMessage(errorMessage);
            return retBo;
        }

        //入参
        DicDictionaryPO reqPo = new DicDictionaryPO();
        reqPo.setPCode(dictionaryReqBo.getPCode());

        //数据库查询
        List<DicDictionaryPO> dicPos = dicDictionaryMapper.getListByCondition(reqPo);
        if(dicPos!=null){
            for (DicDictionaryPO dicPo : dicPos) {
                // Each code becomes a key mapped to its title; if two rows share a code, the later
                // row in the list overwrites the earlier one.
                maps.put(dicPo.getCode(), dicPo.getTitle());
            }
        }

        translateRspBo.setTranslate(maps);

        retBo.setCode(BaseResponse.SUCCESS_CODE);
        retBo.setMessage("success");
        retBo.setData(translateRspBo);

        return retBo;
    }


    /**
     * 入参效验
     * @param reqBo
     * @return
     */
    public String verification(DictionaryReqBo reqBo){
        //请求报文参数校验
        if(reqBo == null ){
            return "入参对象不能为空";
        }else if(reqBo.getPCode() == null ){
            // Only null is rejected, so an empty pCode string passes and the method returns null,
            // which both callers treat as valid.
            return "入参对象的pCode属性不能为空";
        }else {
            return null;
        }
    }

}

/*
 * Routes temporary template requests to six services, one for each kind of operation, and the
 * query service serves both detail and list. Each handler passes the JSON body through unchanged
 * and returns the service's BaseResponse as is, so all checks and error replies come from the
 * services. The mappings use plain @RequestMapping with no method set, so every endpoint answers
 * any HTTP method. Paths without a leading slash are joined to
 * /fileDownloadPlatform/temp/template.
 */
package com.quanovio.filedownload.console.controller.temptemplate;

import com.quanovio.filedownload.console.service.tepmtepmlate.GetTemplateTypeService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateAddService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateDeleteService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateEditService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateQryService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.GetTemplateTypeReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateDeleteReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateEditReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldRspBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryListReqBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/temp/template")
public class TempTemplateController {
    @Autowired
    private TempTemplateService tempTemplateService;

    @Autowired
    private TempTemplateAddService tempTemplateAddService;

    @Autowired
    private TempTemplateQryService tempTemplateQryService;

    @Autowired
    private TempTemplateEditService tempTemplateEditService;

    @Autowired
    private TempTemplateDeleteService tempTemplateDeleteService;

    @Autowired
    private GetTemplateTypeService getTemplateTypeService;

    /**
     * 根据能力项获取元数据
     * @param reqBO
     * @return
     */
    @RequestMapping("qryAttrsByFunc")
    public BaseResponse<TempTemplateQryFieldRspBO> getAttrsByFunc(@RequestBody TempTemplateQryFieldReqBO reqBO) {
        // The result type is fixed as TempTemplateQryFieldRspBO, unlike the raw BaseResponse of
        // the other handlers.
        return tempTemplateService.getAttrsByFunc(reqBO);
    }

    /**
     * 新增文件模版
     * @param reqBO
     * @return
     */
    @RequestMapping("add")
    public BaseResponse addTempTemplate(@RequestBody TempTemplateAddReqBO reqBO){
        return tempTemplateAddService.addTempTemplate(reqBO);
    }

    /**
     * 查询详情
     * @param reqBO
     * @return
     */
    @RequestMapping("qryDetail")
    public BaseResponse qryDetail(@RequestBody TempTemplateQryDetailReqBO reqBO) {
        // Detail and list share tempTemplateQryService and differ only in request type and service
        // method.
        return tempTemplateQryService.qryDetail(reqBO);
    }

    /**
     * 查询列表
     * @param reqBO
     * @return
     */
    @RequestMapping("qryList")
    public BaseResponse qryList(@RequestBody TempTemplateQryListReqBO reqBO) {
        return tempTemplateQryService.qryList(reqBO);
    }

    /**
     * 修改文件模版信息
     * @param reqBO
     * @return
     */
    @RequestMapping("edit")
    public BaseResponse editTempTemplate(@RequestBody TempTemplateEditReqBO reqBO) {
        // The edit request reaches the service exactly as bound from the JSON body, so partial or
        // missing fields are handled there.
        return tempTemplateEditService.editTempTemplate(reqBO);
    }

    /**
     * 删除文件模版信息
     * @param reqBO
     * @return
     */
    @RequestMapping("delete")
    public BaseResponse delete(@RequestBody TempTemplateDeleteReqBO reqBO) {
        // The delete request object goes to the service as received, and the service decides which
        // record is removed.
        return tempTemplateDeleteService.delete(reqBO);
    }

    /**
     * 获取模版类型
     * @param reqBO
     * @return
     */
    @RequestMapping("getTemplateType")
    public BaseResponse getTemplateType(@RequestBody GetTemplateTypeReqBO reqBO) {
        // This is the only endpoint backed by getTemplateTypeService.
        return getTemplateTypeService.getTemplateType(reqBO);
    }
}

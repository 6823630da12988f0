/*
 * Serves the file template endpoints under /fileDownloadPlatform/fileTemplate. Each handler takes
 * a POST, passes the request object to TemplateService and returns a BaseResponse. Validation
 * groups decide which constraints run, so add, update and delete check different fields on the
 * same TemplateDefinitionReqVO. Delete and list return the response the service builds; the other
 * handlers wrap the service result in BaseResponse.success.
 */
package com.quanovio.filedownload.console.controller.template;

import com.quanovio.filedownload.console.service.template.TemplateService;
import com.quanovio.filedownload.core.aspect.WebLog;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.template.request.TemplateDefinitionReqVO;
import com.quanovio.filedownload.core.model.template.request.TemplateQueryReqVO;
import com.quanovio.filedownload.core.model.template.request.UploadTemplateReqVO;
import com.quanovio.filedownload.core.model.template.response.TemplateRspVO;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/fileTemplate")
public class TemplateController {
    private static final Logger log = LoggerFactory.getLogger(TemplateController.class);

    @Autowired
    private TemplateService templateService;

    /**
     * Only constraints in the Add group run, so fields tied only to the TemplateId group are not
     * required here, and the reply carries no data.
     */
    @PostMapping("/add")
    @WebLog(description = "文件模板新增")
    public BaseResponse addTemplate(@RequestBody @Validated(TemplateDefinitionReqVO.Add.class)TemplateDefinitionReqVO templateDefinitionReqVO) {
        templateService.saveTemplate(templateDefinitionReqVO);
        return BaseResponse.success();
    }

    /**
     * Both the Add and TemplateId groups are checked, so an update needs every field an add needs
     * plus the template id.
     */
    @PostMapping("/update")
    @WebLog(description = "文件模板修改")
    public BaseResponse updateTemplate(@RequestBody @Validated({TemplateDefinitionReqVO.Add.class, TemplateDefinitionReqVO.TemplateId.class}) TemplateDefinitionReqVO templateDefinitionReqVO) {
        templateService.updateTemplate(templateDefinitionReqVO);
        return BaseResponse.success();
    }

    @PostMapping("/upload")
    @WebLog(description = "文件模板上传")
    public BaseResponse uploadTemplate(@Validated UploadTemplateReqVO uploadTemplateReqVO){
        //文件为空判断
        if (uploadTemplateReqVO.getFile().isEmpty()) {
            return BaseResponse.fail("file文件不可为空！");
        }
        return BaseResponse.success(templateService.uploadTemplate(uploadTemplateReqVO));
    }

    @PostMapping("/delete")
    @WebLog(description = "文件模板删除")
    public BaseResponse deleteTemplate(@RequestBody @Validated(TemplateDefinitionReqVO.TemplateId.class) TemplateDefinitionReqVO deleteTemplateDetailReqBO) {
        // The service builds the whole response, so success or failure is decided there.
        return templateService.deleteTemplate(deleteTemplateDetailReqBO);
    }

    @PostMapping("/detail")
    @WebLog(description = "文件模板详情")
    public BaseResponse queryTemplateDetail(@RequestBody TemplateQueryReqVO templateQuery) {
        // This request has no validation group, so this is its only check; a missing id throws
        // NullPointerException with this message before the service is called.
        Objects.requireNonNull(templateQuery.getFileTemplateId(), "当前字段不可为空");
        return  BaseResponse.success(templateService.queryTemplate(templateQuery));
    }

    @PostMapping("/list")
    @WebLog(description = "分页查询文件模板")
    public BaseResponse queryTemplateList(@RequestBody TemplateQueryReqVO templateQueryReqVO) {
        return templateService.queryTemplateList(templateQueryReqVO);
    }

    @PostMapping("/select/list")
    @WebLog(description = "文件模板下拉列表list")
    public BaseResponse<List<TemplateRspVO>> queryTemplateListSelected(@RequestBody TemplateQueryReqVO templateQuery) {
        return  BaseResponse.success(templateService.queryTemplateListSelected(templateQuery));
    }

    /**
     * The path has no leading slash, but Spring still joins it to the class path, giving
     * /fileDownloadPlatform/fileTemplate/backup.
     */
    @PostMapping("backup")
    @WebLog(description = "备份模板内容")
    public BaseResponse backup(){
        return BaseResponse.success(templateService.backup());
    }

}

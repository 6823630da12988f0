/*
 * Maps the function-definition endpoints onto FunctionDefineService, choosing a Bean Validation
 * group for each endpoint so a body is checked only for the fields that operation needs. Add uses
 * the Add group, delete and detail use the FunctionId group, and update uses both. Add and update
 * also call checkCronExpression on the request before the service is called. List passes its query
 * straight through and returns the service's own response.
 */
package com.quanovio.filedownload.console.controller.function;

import com.quanovio.filedownload.console.service.function.FunctionDefineService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.model.function.request.FunctionDefinitionReqVO;
import com.quanovio.filedownload.core.model.function.request.FunctionQueryVO;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/functionDefine")
public class FunctionDefineController {

    private static final Logger log = LogManager.getLogger(FunctionDefineController.class);

    @Autowired
    private FunctionDefineService functionDefineService;


    @RequestMapping("/detail")
    BaseResponse<FunctionDefineRspVO> detail(@RequestBody @Validated(FunctionDefinitionReqVO.FunctionId.class) FunctionDefinitionReqVO functionDefinitionReqVO) {
        return BaseResponse.success(functionDefineService.queryFunction(functionDefinitionReqVO.getFunctionId()));
    }

    @RequestMapping("/list")
    BaseResponse<PageQueryResponse> list(@RequestBody FunctionQueryVO functionQueryVO) {
        return functionDefineService.queryPageableFunctionList(functionQueryVO);
    }

    @RequestMapping("/add")
    BaseResponse add(@RequestBody @Validated(FunctionDefinitionReqVO.Add.class) FunctionDefinitionReqVO functionDefinitionReqVO) {
        // Runs after group validation and before the save, so the cron check happens before
        // anything reaches the service.
        functionDefinitionReqVO.checkCronExpression();
        functionDefineService.saveFunction(functionDefinitionReqVO);
        return BaseResponse.success();
    }

    @RequestMapping("/update")
    BaseResponse update(@RequestBody @Validated({FunctionDefinitionReqVO.Add.class, FunctionDefinitionReqVO.FunctionId.class}) FunctionDefinitionReqVO functionDefinitionReqVO) {
        functionDefinitionReqVO.checkCronExpression();
        functionDefineService.updateFunction(functionDefinitionReqVO);
        return BaseResponse.success();
    }

    @RequestMapping("/delete")
    BaseResponse delete(@RequestBody @Validated(FunctionDefinitionReqVO.FunctionId.class) FunctionDefinitionReqVO functionDefinitionReqVO) {
        functionDefineService.delFunction(functionDefinitionReqVO);
        return BaseResponse.success();
    }


}

/*
 * Base class for export templates: it holds one template record and one task identity, both fixed
 * at construction and exposed through Lombok-generated getters. Subclasses supply three steps.
 * preHandle queries the totals and plans the partition requests. writeTempFile turns one service
 * response into a partial result of type T. generateFile combines all partial results into the
 * final file and returns its path. Two helpers are shared by subclasses: postUrl makes the HTTP
 * POST calls, and getMappingList reads the template's column mapping.
 */
package com.quanovio.filedownload.core.model.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.common.annotation.RetryProcess;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.FileMapping;
import com.quanovio.filedownload.core.model.business.vo.HttpResponseData;
import com.quanovio.filedownload.core.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板
 */
@Data
public abstract class AbstractTemplate<T> {

    private final static Logger log = LoggerFactory.getLogger(AbstractTemplate.class);

    /**
     * Page numbers are 1-based; subclasses use this both as the default pageNo of the first
     * request and as the first page of their partition loop.
     */
    public static final int START_PAGE = 1;

    /**
     * 模板数据
     */
    private final TemplatePO templatePO;

    /**
     * 任务标识
     */
    private final TaskIdentity taskIdentity;

    protected AbstractTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        this.templatePO = templatePo;
        this.taskIdentity = taskIdentity;
    }

    /**
     * 前置处理，确定是否分分片，查询查询总数，并获取之后所配置的分片请求列表
     *
     * @return
     * @throws Exception
     */
    public abstract PreHandleResult preHandle() throws Exception;

    /**
     * 子类可重写返回参数后的响应回调
     *
     * @param response
     * @param taskProgress
     * @return
     * @throws InterruptedException
     */
    public T writeTempFile(HttpResponseData<JSONObject> response, TaskProgress taskProgress) throws InterruptedException {
        // Unchecked cast: by default the response object itself is the partial result, which only
        // holds when a subclass uses the response type as T; the shown subclass overrides this.
        return (T) response;
    }


    /**
     * 生成最终文件
     *
     * @param resultList
     * @param taskProgress
     * @return
     * @throws Exception
     */
    public abstract String generateFile(List<T> resultList, TaskProgress taskProgress) throws Exception;

    public List<FileMapping> getMappingList() {

        // The template's mapping column holds a JSON array, and each element becomes one
        // FileMapping in array order.
        return JSON.parseArray(getTemplatePO().getMapping(), FileMapping.class);

    }


    @RetryProcess(value = 2, sleep = 1000)
    public String postUrl(String url, String requestParam) throws IOException {
        final long start = System.currentTimeMillis();
        log.info("** 调用接口 url: {}, 入参：{}", url, requestParam);
        // An IOException from the HTTP call is not caught here, so it leaves this method and
        // reaches whatever handles the retry annotation.
        String body = OkHttpUtil.postWithJson(url, requestParam);
        log.info("## 调用接口 url: {} 耗时: {}ms。", url, System.currentTimeMillis() - start);
        // Elapsed time is measured again for this line; only debug level includes the full
        // response body.
        log.debug("## 调用接口 url: {} 耗时: {}ms。body:{}", url, System.currentTimeMillis() - start, body);
        return body;
    }


}

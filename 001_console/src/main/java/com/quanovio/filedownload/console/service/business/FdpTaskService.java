package com.quanovio.filedownload.console.service.business;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.task.request.FdpTaskDeleteReqBo;
import com.quanovio.filedownload.core.model.task.request.FdpTaskQueryReqBo;
import com.quanovio.filedownload.core.model.task.request.FdpTaskReqBo;

/**
 * 控制台任务service
 *
 */
public interface FdpTaskService {

    /**
     * 导出任务提交接口
     *
     * @param reqBo
     * @return
     */
    BaseResponse commitTask(FdpTaskReqBo reqBo);

    /**
     * 分页查询任务进度接口
     *
     * @param reqBo
     * @return
     */
    BaseResponse queryTaskProgress(FdpTaskQueryReqBo reqBo);

    /**
     * 任务删除接口
     *
     * @param reqBo
     * @return
     */
    BaseResponse taskDel(FdpTaskDeleteReqBo reqBo);

    /**
     * 重新生成任务接口
     *
     * @param reqBo
     * @return
     */
    BaseResponse recommitTask(FdpTaskReqBo reqBo);
}

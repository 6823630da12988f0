/*
 * Manages notice center configuration records by converting request objects into persistence
 * objects with the Dozer mapper and passing them to the config mapper. Reads go through findBy or
 * selectBy. Add and update stamp times, the send platform and the acting user before writing.
 * Delete only sets the delete flag through a selective update, so rows stay in the table. Each of
 * the three writes runs in a transaction that rolls back on any exception.
 */
package com.quanovio.filedownload.console.service.notice.impl;

import com.github.pagehelper.PageInfo;
import com.github.pagehelper.page.PageMethod;
import com.quanovio.filedownload.console.service.notice.NoticeCenterConfigService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.NoticeCenterConfigPO;
import com.quanovio.filedownload.core.dao.mapper.NoticeCenterConfigPOMapper;
import com.quanovio.filedownload.core.model.notice.request.NoticeReqVO;
import com.quanovio.filedownload.core.model.notice.response.NoticeRspVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dozer.Mapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NoticeCenterConfigServiceImpl implements NoticeCenterConfigService {

    @Autowired
    private NoticeCenterConfigPOMapper noticeCenterConfigMapper;
    @Autowired
    private Mapper mapper;

    @Override
    public BaseResponse<PageQueryResponse> pageQueryList(NoticeReqVO noticeReqVO) {
        NoticeCenterConfigPO po = mapper.map(noticeReqVO, NoticeCenterConfigPO.class);
        // confirmAuthority is applied to the mapped PO before the query, so whatever it sets on
        // the PO becomes part of the findBy filter.
        noticeReqVO.confirmAuthority(po);
        // PageHelper's startPage pages the findBy call made inside the lambda, using the request's
        // page number and size.
        PageInfo pageInfo = PageMethod.startPage(noticeReqVO.getPageNo(), noticeReqVO.getPageSize())
                .doSelectPageInfo(() -> noticeCenterConfigMapper.findBy(po));
        return PageQueryResponse.success(pageInfo);
    }

    @Override
    public List<NoticeRspVO> listAll() {
        NoticeCenterConfigPO po = new NoticeCenterConfigPO();
        // Only the delete flag is set, so every configuration not marked deleted is returned, with
        // no authority narrowing and no paging.
        po.setIsDelete(Consts.UNDELETED_FLAG);
        List<NoticeCenterConfigPO> poList = noticeCenterConfigMapper.findBy(po);
        List<NoticeRspVO> rspList = new ArrayList<>();
        poList.forEach(configPo -> rspList.add(mapper.map(configPo, NoticeRspVO.class)));
        return rspList;
    }

    @Override
    public NoticeRspVO detail(NoticeReqVO reqBO) {
        NoticeCenterConfigPO ncConfigPo = new NoticeCenterConfigPO();
        reqBO.confirmAuthority(ncConfigPo);
        ncConfigPo.setNoticeConfigId(reqBO.getNoticeConfigId());
        NoticeCenterConfigPO existsPo = noticeCenterConfigMapper.selectBy(ncConfigPo);
        // Returns null instead of throwing when nothing matches; the sending service turns that
        // null into a parameter error.
        if (existsPo == null) {
            return null;
        }
        return mapper.map(existsPo, NoticeRspVO.class);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(NoticeReqVO reqBO) {
        NoticeCenterConfigPO po = mapper.map(reqBO, NoticeCenterConfigPO.class);
        Date date = new Date();
        po.setCreateTime(date);
        po.setUpdateTime(date);
        po.setIsDelete(Consts.UNDELETED_FLAG);
        // The send platform always comes from a constant, overriding whatever the request carried;
        // update does the same.
        po.setSendPlatform(Consts.FDS_SEND_PLATFORM);
        po.setCreaterUserId(reqBO.getUserId());
        noticeCenterConfigMapper.insert(po);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(NoticeReqVO reqBO) {
        NoticeCenterConfigPO po = mapper.map(reqBO, NoticeCenterConfigPO.class);
        po.setUpdateTime(new Date());
        po.setSendPlatform(Consts.FDS_SEND_PLATFORM);
        po.setUpdaterUserId(reqBO.getUserId());
        // A selective update writes only non-null fields, so fields left empty in the request keep
        // their stored values.
        noticeCenterConfigMapper.updateByPrimaryKeySelective(po);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(NoticeReqVO reqBO) {
        NoticeCenterConfigPO po = new NoticeCenterConfigPO();
        po.setNoticeConfigId(reqBO.getNoticeConfigId());
        // Soft delete: the row is kept, and only its flag, update time and updater change.
        po.setIsDelete(Consts.DELETED_FLAG);
        po.setUpdateTime(new Date());
        po.setUpdaterUserId(reqBO.getUserId());
        noticeCenterConfigMapper.updateByPrimaryKeySelective(po);
    }
}

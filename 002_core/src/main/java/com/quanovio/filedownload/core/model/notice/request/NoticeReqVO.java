/*
 * Carries a paged notice-config query along with the caller's identity. confirmAuthority applies
 * that identity to a NoticeCenterConfigPO: a normal manager with a non-empty userId is limited to
 * configs they created, and any other identity has the creator filter cleared. It then marks the
 * query to match only undeleted rows.
 */
package com.quanovio.filedownload.core.model.notice.request;

import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.common.PageQueryRequest;
import com.quanovio.filedownload.core.dao.entity.NoticeCenterConfigPO;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class NoticeReqVO extends PageQueryRequest {

    /**
     * id
     */
    private Long   noticeConfigId;
    /**
     * 手机号
     */
    private String phoneNum;
    /**
     * 邮箱
     */
    private String mail;
    /**
     * 消息发送平台
     */
    private Integer sendPlatform;
    /**
     * 模板变量参数
     */
    private String noticeTemplateParam;
    /**
     * 模板ID
     */
    private Long   noticeTemplateId;
    /**
     * 模板类型
     */
    private String noticeTemplateTypes;
    /**
     * 描述
     */
    private String description;
    /**
     * 角色id
     */
    private String userId;
    /**
     * 身份
     */
    private AuthIdentityEnum authIdentityEnum;


    /**
     * Builds a lookup by config id that uses super-manager identity, so confirmAuthority drops the
     * creator filter.
     */
    public NoticeReqVO(Long noticeConfigId) {
        this.noticeConfigId = noticeConfigId;
        // 按id查询配置发送通知，不限创建人
        this.authIdentityEnum = AuthIdentityEnum.SUPER_MANAGER;
    }

    public void confirmAuthority(NoticeCenterConfigPO param) {

        // Precondition: authIdentityEnum must be set, because switching on a null enum throws
        // NullPointerException, and the no-arg constructor leaves it null.
        switch (this.getAuthIdentityEnum()) {
            //普通管理员，查询自己的配置
            case NORMAL_MANAGER:
                // If userId is empty, the creator filter already in param is left as it is, not
                // cleared.
                if (StringUtils.isNotEmpty(this.getUserId())) {
                    param.setCreaterUserId(this.getUserId());
                }
                break;
            default:
                // 管理员,查询全部角色
                param.setCreaterUserId(null);
                break;

        }

        // Set after the switch for every identity, so deleted configs are excluded.
        param.setIsDelete(Consts.UNDELETED_FLAG);

    }

}

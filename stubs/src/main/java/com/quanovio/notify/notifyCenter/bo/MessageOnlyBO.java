// Stand-in for the notify-center client's message request (com.quanovio.notify.notifyCenter), written for this project.
package com.quanovio.notify.notifyCenter.bo;

import lombok.Data;

import java.util.List;

/**
 * Body posted to the notify center. Its properties carry the same names as SncMsgReqVO's
 * message properties, so BeanUtils.copyProperties fills them; the send address is not part of it.
 */
@Data
public class MessageOnlyBO {

    private String phoneNum;

    private String mail;

    private String templateParam;

    private Long templateId;

    private List<String> templateTypes;

    private Integer sendPlatform;
}

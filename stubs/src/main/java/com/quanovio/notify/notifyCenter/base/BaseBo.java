// Stand-in for the notify-center client's response object (com.quanovio.notify.notifyCenter), written for this project.
package com.quanovio.notify.notifyCenter.base;

import lombok.Data;

@Data
public class BaseBo {

    /** "0" means success. */
    private String code;

    private String message;
}

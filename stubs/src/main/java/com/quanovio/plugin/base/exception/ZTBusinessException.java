// Stand-in for the vendor's business exception (com.quanovio.plugin.base.exception), written for this project.
package com.quanovio.plugin.base.exception;

public class ZTBusinessException extends RuntimeException {

    public ZTBusinessException(String message) {
        super(message);
    }
}

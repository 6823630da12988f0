package com.quanovio.filedownload.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法失败重试标记。
 * 注意：仅为标记，本工程中没有处理它的切面，标注的方法不会因此被重试。
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetryProcess {

    /**
     * 重试次数
     */
    int value() default 1;

    /**
     * 每次重试前的等待时间，毫秒
     */
    long sleep() default 0L;
}

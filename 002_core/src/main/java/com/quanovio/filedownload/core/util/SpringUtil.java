package com.quanovio.filedownload.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文，供非 Spring 管理的对象（模板、下载任务等）按名称获取 bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringUtil.applicationContext = context;
    }

    /**
     * 按名称获取 bean
     *
     * @param name bean 名称
     * @return bean 实例
     */
    public static Object getBean(String name) {
        return getContext().getBean(name);
    }

    /**
     * 按名称和类型获取 bean
     *
     * @param name  bean 名称
     * @param clazz bean 类型
     * @return bean 实例
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        return getContext().getBean(name, clazz);
    }

    /**
     * Fails with a clear message when used before the context has started.
     */
    private static ApplicationContext getContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Spring ApplicationContext 尚未初始化");
        }
        return applicationContext;
    }
}

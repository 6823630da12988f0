/*
 * Builds three named thread pools: one for task downloads, one for partition downloads and one for
 * file merges. Each pool's core and max size are set to the same configurable number. Spring
 * creates each executor from its factory bean and calls shutdown on that bean when the context
 * closes.
 */
package com.quanovio.filedownload.core.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

@Configuration("fileDownloadExecutorConfig")
public class ExecutorConfig {
    private final static Logger log = LoggerFactory.getLogger(ExecutorConfig.class);

    /**
     * Each default applies when its property is missing: 2 task threads, 8 partition threads and 8
     * merge threads. For example, task.pool.size=4 gives a task pool of exactly 4 threads.
     */
    @Value("${task.pool.size:2}")
    private int taskPoolSize;
    @Value("${partition.pool.size:8}")
    private int partitionPoolSize;
    @Value("${merge.pool.size:8}")
    private int mergePoolSize;

    /**
     * 任务下载线程池
     *
     * @return
     */
    @Bean(name = "taskDownloadPool", destroyMethod = "shutdown")
    public ThreadPoolExecutorFactoryBean taskDownloadPool() {
        // BeanUtils.instantiateClass calls the no-arg constructor. The factory bean only creates
        // its executor after Spring initializes it, so every setting below must be made before the
        // bean is returned.
        ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = BeanUtils.instantiateClass(ThreadPoolExecutorFactoryBean.class);
        threadPoolExecutorFactoryBean.setThreadNamePrefix("task-download-");
        // Core and max are equal, so the pool keeps a fixed size. A size below 1 makes executor
        // creation fail.
        threadPoolExecutorFactoryBean.setCorePoolSize(taskPoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(taskPoolSize);
        log.info("## 任务下载线程池 corePoolSize: {}, maxPoolSize: {}", taskPoolSize, taskPoolSize);
        return threadPoolExecutorFactoryBean;
    }

    @Bean(name = "partitionDownloadPool", destroyMethod = "shutdown")
    public ThreadPoolExecutorFactoryBean partitionDownloadPool() {
        ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = BeanUtils.instantiateClass(ThreadPoolExecutorFactoryBean.class);
        // Thread names are this prefix plus a counter, such as partition-1, which tells the pools
        // apart in logs and thread dumps.
        threadPoolExecutorFactoryBean.setThreadNamePrefix("partition-");
        threadPoolExecutorFactoryBean.setCorePoolSize(partitionPoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(partitionPoolSize);
        log.info("## 分片下载线程池 corePoolSize: {}, maxPoolSize: {}", partitionPoolSize, partitionPoolSize);
        return threadPoolExecutorFactoryBean;
    }

    @Bean(name = "mergeFilePool", destroyMethod = "shutdown")
    public ThreadPoolExecutorFactoryBean mergeFilePool() {
        ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = BeanUtils.instantiateClass(ThreadPoolExecutorFactoryBean.class);
        threadPoolExecutorFactoryBean.setThreadNamePrefix("file-merge-");
        threadPoolExecutorFactoryBean.setCorePoolSize(mergePoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(mergePoolSize);
        log.info("## 文件合并线程池 corePoolSize: {}, maxPoolSize: {}", mergePoolSize, mergePoolSize);
        return threadPoolExecutorFactoryBean;
    }

}

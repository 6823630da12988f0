/*
 * Builds three fixed-size thread pools as named Spring beans: one for task downloads, one for
 * partition downloads and one for file merging. Each pool's size comes from its own property,
 * defaulting to 2, 8 and 8. Core and maximum sizes are set equal, so each pool keeps a constant
 * thread count. Other beans get a pool by injecting the executor under the bean name. Spring calls
 * shutdown on each factory bean when the context closes, which stops that pool.
 */
package com.quanovio.filedownload.core.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

@Configuration
public class FdpExecutorConfig {

    private static final Logger log = LoggerFactory.getLogger(FdpExecutorConfig.class);

    /**
     * Read from task.pool.size, defaulting to 2. A value of zero or below makes the pool creation
     * fail, because the maximum size must be positive.
     */
    @Value("${task.pool.size:2}")
    private int taskPoolSize;

    /**
     * Read from partition.pool.size, defaulting to 8, with the same positive-value rule as the
     * task pool.
     */
    @Value("${partition.pool.size:8}")
    private int partitionPoolSize;

    /**
     * Read from merge.pool.size, defaulting to 8, with the same positive-value rule.
     */
    @Value("${merge.pool.size:8}")
    private int mergePoolSize;

    /**
     * 任务下载 线程池
     **/
    @Bean(name = "taskDownloadPool", destroyMethod = "shutdown")
    public ThreadPoolExecutorFactoryBean taskDownloadPool() {
        // Returning the factory bean means the bean registered under this name is the
        // ThreadPoolExecutor it creates after its properties are set.
        ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = BeanUtils.instantiateClass(ThreadPoolExecutorFactoryBean.class);
        threadPoolExecutorFactoryBean.setThreadNamePrefix("task-download-");
        // With core equal to maximum, for example 2 and 2, the pool neither grows past nor shrinks
        // below 2 threads. Extra tasks wait in the queue.
        threadPoolExecutorFactoryBean.setCorePoolSize(taskPoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(taskPoolSize);
        log.info("## 任务下载线程池 corePoolSize: {}, maxPoolSize: {}", taskPoolSize, taskPoolSize);
        return threadPoolExecutorFactoryBean;
    }

    /**
     * 分片下载 线程池
     */
    @Bean(name = "partitionDownloadPool", destroyMethod = "shutdown")
    public ThreadPoolExecutorFactoryBean partitionDownloadPool() {
        ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = BeanUtils.instantiateClass(ThreadPoolExecutorFactoryBean.class);
        threadPoolExecutorFactoryBean.setThreadNamePrefix("partition-");
        threadPoolExecutorFactoryBean.setCorePoolSize(partitionPoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(partitionPoolSize);
        log.info("## 分片下载线程池 corePoolSize: {}, maxPoolSize: {}", partitionPoolSize, partitionPoolSize);
        return threadPoolExecutorFactoryBean;
    }

    /**
     * 文件合并 线程池
     */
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

/*
 * Quartz job that takes the IDENTITY entry from the merged job data map, where a trigger value
 * overrides the job detail value for the same key. It passes that JSON string to
 * TaskMasterService.downloadTask.
 */
package com.quanovio.filedownload.console.schedule;

import com.quanovio.filedownload.console.service.business.TaskMasterService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @title: TaskDownloadJob
 */
@Component
public class TaskDownloadJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(TaskDownloadJob.class);
    @Autowired
    TaskMasterService taskMasterService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext){
        // A missing entry yields null, which is passed on unchanged; a non-String value fails the
        // cast.
        String taskIdentityJson = (String) jobExecutionContext.getMergedJobDataMap().get("IDENTITY");
        taskMasterService.downloadTask(taskIdentityJson);
    }


}

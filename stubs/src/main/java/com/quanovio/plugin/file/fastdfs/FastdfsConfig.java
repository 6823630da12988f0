// Stand-in for the vendor's FastDFS settings bean (com.quanovio.plugin.file.fastdfs), written for this project.
package com.quanovio.plugin.file.fastdfs;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class FastdfsConfig {

    /** HTTP port of the tracker, joined to fastdfs.accessUrl by the callers. */
    @Value("${plugin.file.fastdfs.httpTrackerHttpPort:}")
    private String httpTrackerHttpPort;
}

// Stand-in for the vendor's OSS settings bean (com.quanovio.plugin.file.oss), written for this project.
package com.quanovio.plugin.file.oss;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class OssConfig {

    /** Base URL where the file store folder is served. */
    @Value("${plugin.file.oss.accessUrl:}")
    private String accessUrl;
}

// Stand-in for the vendor's OBS settings bean (com.quanovio.plugin.file.obs), written for this project.
package com.quanovio.plugin.file.obs;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class ObsConfig {

    /** Base URL where the file store folder is served. */
    @Value("${plugin.file.obs.accessUrl:}")
    private String accessUrl;
}

/*
 * Binds upload and static-resource settings under "spring.http.web.resource", with defaults for
 * the maximum file size, the handler path, the storage location and the URL prefix used for
 * attachments.
 */
package com.bravara.cloud.core.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@ConfigurationProperties(FileProperties.PREFIX)
@EnableConfigurationProperties(FileProperties.class)
@Data
public class FileProperties {
    public static final String PREFIX = "spring.http.web.resource";

    private long maxFileSize = 1024L;
    private String handler = "/open";
    private String location = "/usr/local";
    private String prefix = "/attachment";
}

package com.bravara.cloud.framework;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;

import org.springframework.stereotype.Component;

/**
 * In the scanned package but marked to stay out of the context.
 */
@ExcludeComponentScan
@Component
public class Unscanned {
}

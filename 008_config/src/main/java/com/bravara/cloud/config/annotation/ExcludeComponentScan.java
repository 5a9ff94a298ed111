package com.bravara.cloud.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 当扫描被修饰的分层架构的注解组件时，不在Spring的应用程序上下文中包含任何组件。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeComponentScan {
}

package com.bravara.cloud.config.annotation;

/**
 * 当扫描被修饰的分层架构的注解组件时，不在Spring的应用程序上下文中包含任何组件。
 */
public @interface ExcludeComponentScan {
}

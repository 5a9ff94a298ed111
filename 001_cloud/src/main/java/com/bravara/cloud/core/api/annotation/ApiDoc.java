/*
 * Runtime-retained method annotation that carries API documentation metadata: name, description,
 * stage, parameter mode and list, body or URL placement, login requirement, content format,
 * caching and mock flags.
 */
package com.bravara.cloud.core.api.annotation;

import com.bravara.cloud.domain.enums.ContentType;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.Stage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps these values readable by reflection while the application runs, and the
 * target limits the annotation to methods.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDoc {
    String name();//名称

    String description() default "";//说明

    Stage stage() default Stage.TEST;//阶段

    ParamMode mode() default ParamMode.MAP;//参数类型

    Param[] params() default {};//参数列表

    boolean body() default false;//是否在请求body中，还是在url里

    boolean authorized() default false;//是否需要登录

    ContentType contentType() default ContentType.JSON;//内容格式

    boolean cacheable() default false;//是否缓存

    int cachetime() default 60;//缓存失效时间

    boolean mock() default false;//是否mock

}

package com.bravara.cloud.core.api.annotation;

import com.bravara.cloud.domain.enums.ContentType;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.Stage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Api {
    // 接口名称
    String name();

    // 接口说明
    String description() default "";

    // 接口阶段
    Stage stage() default Stage.TEST;

    // 请求参数模式
    ParamMode mode() default ParamMode.MAP;

    // 请求参数
    Param[] params() default {};

    // 是否开放 Request Body 文档
    boolean body() default false;

    // 是否需要授权
    boolean authorized() default false;

    // 内容类型
    ContentType contentType() default ContentType.JSON;

    // 是否可缓存
    boolean cacheable() default false;

    // 缓存时间
    int cachetime() default 60;

    // 是否开启mock模拟数据
    boolean mock() default false;
}

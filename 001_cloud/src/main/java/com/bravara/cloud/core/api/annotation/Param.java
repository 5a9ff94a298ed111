/*
 * Describes one request parameter listed in Api.params. ApiFilter copies every field into a
 * ParameterDTO, using the name and position also as the reference name and position.
 */
package com.bravara.cloud.core.api.annotation;

import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;

public @interface Param {

    // 参数名称
    String name();

    // 是否必须
    boolean required() default false;

    // 参数位置
    ParamPosition position() default ParamPosition.QUERY;

    // 参数类型
    ParamType type() default ParamType.String;

    // 是否系统参数
    boolean system() default false;

    // 参数默认值
    String defaultValue() default "";

    // 参数描述
    String description() default "";

    // 是否开放文档
    boolean docVisible() default true;

    // 文档参数顺序
    int docOrder() default 1;
}

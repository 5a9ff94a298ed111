/*
 * Turns bean-validation violations into readable text lines.
 */
package com.bravara.cloud.config.web;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

/**
 * JSR-303 校验工具
 */
public class BeanValidators {

    /**
     * 每个违规转为 "属性 消息", e.g. "name 不能为空"
     */
    public static List<String> extractPropertyAndMessageAsList(Set<? extends ConstraintViolation<?>> constraintViolations) {
        // Produces one entry per violation in the set's iteration order; an empty set gives an
        // empty list.
        return constraintViolations.stream()
                .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                .collect(Collectors.toList());
    }
}

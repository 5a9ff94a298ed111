/*
 * Describes a class to generate: its package, name, superclass and properties, with Lombok-built
 * accessors whose setters return the object for chaining.
 */
package com.bravara.cloud.data.jpa.generator.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.util.StringUtils;

/**
 * Titile: Entity<br>
 * Description: 实体模型<br>
 *
 */
@Data
@Accessors(chain = true)
public class Entity implements Serializable {
    private static final long serialVersionUID = -8781879364919431955L;
    private String javaPackage;
    private String className;
    private String superPackage;
    private String superclass;
    private List<Property> properties;
    private String targetPackage;

    /**
     * Returns javaPackage unless targetPackage holds non-whitespace text, so a blank or null
     * target falls back to it.
     */
    public String getTargetPackage() {
        return StringUtils.hasText(targetPackage) ? targetPackage : javaPackage;
    }
}

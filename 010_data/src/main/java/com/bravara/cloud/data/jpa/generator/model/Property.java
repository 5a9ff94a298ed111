/*
 * Describes one generated field: its name, its PropertyType and whether it is the primary key,
 * with chained Lombok accessors.
 */
package com.bravara.cloud.data.jpa.generator.model;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Titile: Property<br>
 * Description: 字段模型<br>
 *
 */
@Data
@Accessors(chain = true)
public class Property implements Serializable {
    private static final long serialVersionUID = 640485665527805054L;
    private boolean pk;
    private String propertyName;
    private PropertyType propertyType;
}

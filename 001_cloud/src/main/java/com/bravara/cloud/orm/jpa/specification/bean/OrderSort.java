/*
 * Holds a sort field and direction, defaulting to id ascending; the only constructor replaces just
 * the field, so the direction stays ASC until set.
 */
package com.bravara.cloud.orm.jpa.specification.bean;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public class OrderSort implements Serializable {
    private static final long serialVersionUID = -486265379945783176L;

    /**
     * 排序字段名
     */
    private String orderField = "id";
    /**
     * 排序类型
     */
    private String orderDirection = "ASC";

    public OrderSort(String orderField) {
        this.orderField = orderField;
    }
}

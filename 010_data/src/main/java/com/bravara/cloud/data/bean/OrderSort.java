/*
 * Serializable sort request that Page.createSort turns into a Spring Data Sort, defaulting to
 * ascending on "id".
 */
package com.bravara.cloud.data.bean;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class OrderSort implements Serializable {
    private static final long serialVersionUID = -486265379945783176L;
    protected static final String DEFAULT_ORDER_FIELD = "id";
    // 搜索字段
    private String orderField = DEFAULT_ORDER_FIELD;
    // 搜索顺序 ASC升序 desc降序
    private String orderDirection = Page.ORDER_ASC;
}

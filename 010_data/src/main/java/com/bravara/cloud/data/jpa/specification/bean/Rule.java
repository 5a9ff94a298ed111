package com.bravara.cloud.data.jpa.specification.bean;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 查询规则: property op value
 */
@Data
@Accessors(chain = true)
public class Rule implements Serializable {
    private static final long serialVersionUID = -5536457618829651267L;
    private String property;
    private Operator op;
    private Object value;

    /**
     * The names are matched exactly in request parameters, e.g. search_EQ_name.
     */
    public enum Operator {
        EQ, NEQ, SLIKE, ELIKE, LIKE, GT, LT, GTE, LTE, IN, NIN,
        ISEMPTY, ISNOTEMPTY, ISNULL, ISNOTNULL, ISBOOLEAN, ISTRUE, ISFALSE
    }
}

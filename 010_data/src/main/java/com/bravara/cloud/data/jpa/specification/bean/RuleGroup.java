/*
 * Holds query rules combined by a single AND or OR.
 */
package com.bravara.cloud.data.jpa.specification.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 规则组: rules 以 op 联合
 */
@Data
@Accessors(chain = true)
public class RuleGroup implements Serializable {
    private static final long serialVersionUID = 2310765263571478217L;
    /**
     * Starts empty so rules can be added without a null check.
     */
    private List<Rule> rules = new ArrayList<>();
    private UnionOperator op;

    public enum UnionOperator {
        AND, OR
    }
}

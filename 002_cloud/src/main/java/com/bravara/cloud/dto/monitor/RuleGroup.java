/*
 * Rule group DTO: a list of rules that starts empty, AND or OR as op, and a remark; UnionOperator
 * is also Condition's op type.
 */
package com.bravara.cloud.dto.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 规则组: 组内规则以 op 联合
 */
@Data
@Accessors(chain = true)
public class RuleGroup implements Serializable {
    private static final long serialVersionUID = -6419046498231650284L;

    private List<Rule> rules = new ArrayList<>();
    private UnionOperator op;
    private String remark;

    public enum UnionOperator {
        AND, OR
    }
}

/*
 * JPA entity in gw_strategy for a flow-control or alarm strategy, built on the fields of
 * BaseStrategy. Its links to APIs are ApiStrategy rows, which own the foreign key.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.api.BaseStrategy;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 流控/告警策略
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "gw_strategy")
public class Strategy extends BaseStrategy {
    private static final long serialVersionUID = -3264335406315335402L;

    /**
     * Kept out of equality and printing. In JSON output each link hides its strategy, so a link
     * does not nest this strategy inside itself.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = "strategy", allowSetters = true)
    @OneToMany(mappedBy = "strategy")
    private List<ApiStrategy> apiStrategies = new ArrayList<>();
}

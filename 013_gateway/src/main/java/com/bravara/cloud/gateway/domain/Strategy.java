/*
 * JPA entity for a flow-control strategy whose columns all come from BaseStrategy; equals,
 * hashCode and toString take the superclass fields into account.
 */
package com.bravara.cloud.gateway.domain;

import com.bravara.cloud.domain.api.BaseStrategy;

import javax.persistence.Entity;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流量控制策略
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Entity
public class Strategy extends BaseStrategy {
    private static final long serialVersionUID = -1920474413620397562L;
}

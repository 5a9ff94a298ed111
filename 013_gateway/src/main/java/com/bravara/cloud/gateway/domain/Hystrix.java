/*
 * JPA entity for a circuit-breaker (Hystrix) setting: BaseHystrix supplies its settings and this
 * class adds a string primary key of at most 64 characters, with Lombok generating chained
 * accessors and superclass-aware equality.
 */
package com.bravara.cloud.gateway.domain;

import com.bravara.cloud.domain.api.BaseHystrix;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 熔断策略, stored under the id the admin console gave it
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Entity
public class Hystrix extends BaseHystrix {
    private static final long serialVersionUID = 2797390317420166484L;
    /**
     * No generator is declared, so the id must be set before the entity is saved; the store test's
     * hystrix rows are looked up by the id carried in the message.
     */
    @Id
    @Column(length = 64)
    private String id;
}

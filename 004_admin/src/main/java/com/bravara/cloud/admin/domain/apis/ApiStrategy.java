/*
 * JPA entity that binds one Api to one Strategy for a Stage, stored by its enum name in a column
 * of up to 16 characters. equals and hashCode skip the superclass and both links, so two bindings
 * compare on stage alone. Jackson leaves out the back-collections on each side to keep the JSON
 * from looping.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.enums.Stage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API在某环境绑定的策略
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
@Entity
@Table(name = "gw_api_strategy")
public class ApiStrategy extends IdEntity {
    private static final long serialVersionUID = 3016170433787340618L;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = "apiStrategies", allowSetters = true)
    @ManyToOne
    @JoinColumn
    private Api api;

    /**
     * When serialized, the strategy leaves out its bindings and base APIs, but both can still be
     * set from input.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = {"apiStrategies", "baseApis"}, allowSetters = true)
    @ManyToOne
    @JoinColumn
    private Strategy strategy;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private Stage stage;
}

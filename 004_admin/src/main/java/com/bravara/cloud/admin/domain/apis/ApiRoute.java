/*
 * JPA entity for an API's backend route: the route fields come from BaseApiRoute, and this class
 * adds the many-to-one join column to its Api.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.api.BaseApiRoute;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API后端路由
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "gw_api_route")
public class ApiRoute extends BaseApiRoute {
    private static final long serialVersionUID = -7207484935916839437L;

    /**
     * Left out of equals, hashCode and toString, so comparing or printing a route never walks into
     * its Api.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne
    @JoinColumn
    private Api api;
}

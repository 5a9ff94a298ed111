package com.bravara.cloud.gateway.domain;

import com.bravara.cloud.domain.api.BaseApiRoute;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API 路由; the owning API is left out of JSON, toString and equality, since the API holds its routes.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "api")
@EqualsAndHashCode(callSuper = true, exclude = "api")
@Entity
public class ApiRoute extends BaseApiRoute {
    private static final long serialVersionUID = -6392184519062716313L;
    @JsonIgnore
    @ManyToOne
    @JoinColumn
    private Api api;
}

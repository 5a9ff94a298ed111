/*
 * JPA entity for table gw_api_tag that links one API to one tag as a row of its own. Lombok
 * equality and printing skip the inherited id and the API, so they rest on the tag alone.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API与标签的关联
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
@Entity
@Table(name = "gw_api_tag")
public class ApiTag extends IdEntity {
    private static final long serialVersionUID = 8897468150046385418L;

    /**
     * Left out so that comparing or printing a link never walks into the API it belongs to.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne
    @JoinColumn
    private Api api;

    @ManyToOne
    @JoinColumn
    private Tag tag;
}

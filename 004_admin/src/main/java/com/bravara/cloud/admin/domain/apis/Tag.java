/*
 * JPA entity in gw_tag that holds an API tag by name; its equality includes the BaseEntity fields.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API标签
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "gw_tag")
public class Tag extends BaseEntity {
    private static final long serialVersionUID = -2379866432185530290L;

    /**
     * Non-null, at most 64 characters and unique in the table.
     */
    @Column(length = 64, nullable = false, unique = true)
    private String name;
}

/*
 * Maps sy_role_res_column: grants one ResourceColumn to a role. roleId and resId are kept as plain
 * string columns, not mapped relations, and the column is referenced through column_id.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
@Table(name = "sy_role_res_column")
public class RoleResourceColumn extends IdEntity {
    @Column
    private String roleId;

    @Column
    private String resId;

    /**
     * Fetched eagerly by default. The column's resource and rrcs are left out of JSON, since
     * either would lead back here.
     */
    @ManyToOne
    @JoinColumn(name = "column_id")
    @JsonIgnoreProperties(value = {"resource", "rrcs"}, allowSetters = true)
    private ResourceColumn column;
}

/*
 * JPA entity for table sy_role_res_column, where each row grants a role a list column belonging to
 * a resource. The column is fetched lazily through the column_id foreign key, and the role and
 * resource are plain string IDs. DynamicUpdate limits update statements to changed fields.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * <p>
 * 角色资源列表表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "sy_role_res_column")
public class RoleResourceColumn extends IdEntity {
    private static final long serialVersionUID = 5534075625738635738L;

    /**
     * The column's resource and rrcs properties are skipped when this row is serialized, but
     * allowSetters still lets JSON input set them.
     */
    @JsonIgnoreProperties(value = {"resource", "rrcs"}, allowSetters = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "column_id")
    private ResourceColumn column;

    /**
     * Both IDs are required (NOT NULL in the schema).
     */
    @Column(nullable = false)
    private String roleId;                  //角色ID

    @Column(nullable = false)
    private String resId;                  //资源ID
}

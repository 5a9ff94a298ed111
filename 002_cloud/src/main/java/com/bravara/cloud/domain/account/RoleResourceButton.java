/*
 * JPA entity for table sy_role_res_btn, where each row grants a role a button belonging to a
 * resource. The button is a lazy many-to-one through btn_id, while the role and resource are
 * stored as plain string IDs. DynamicUpdate makes updates write only the columns that changed.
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
 * 角色资源按钮表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "sy_role_res_btn")
public class RoleResourceButton extends IdEntity {
    private static final long serialVersionUID = -4633948172254636127L;

    /**
     * Serializing this row leaves out the button's resource and rrbs properties; allowSetters
     * still lets JSON input set them.
     */
    @JsonIgnoreProperties(value = {"resource", "rrbs"}, allowSetters = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "btn_id")
    private ResourceButton button;

    /**
     * Both IDs are required (NOT NULL in the schema).
     */
    @Column(nullable = false)
    private String roleId;                  //角色ID

    @Column(nullable = false)
    private String resId;                  //资源ID
}

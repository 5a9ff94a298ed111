/*
 * JPA entity for a user group: users linked through sy_group_user get the roles linked through
 * sy_group_role. Roles load eagerly with the group, while users load lazily and are never written
 * to JSON.
 */
package com.bravara.cloud.domain.account;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 用户组: 组内用户(sy_group_user)拥有组的角色
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "sy_group")
public class Group extends BaseEntity {
    private static final long serialVersionUID = -1961432906370283442L;

    @Column(length = 64, nullable = false)
    private String name;

    /**
     * These role fields are left out of output only; allowSetters still lets them be read from
     * input.
     */
    @JsonIgnoreProperties(value = {"userRoles", "resources", "unit"}, allowSetters = true)
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "sy_group_role", joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<Role> roles = new ArrayList<>();

    /**
     * 组内用户: 由分组接口以SQL增删, 删除分组时一并删除
     */
    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "sy_group_user", joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    private List<User> users;

    /**
     * Not persisted, so it is empty after loading; initialized so callers need no null check.
     */
    @Transient
    private List<String> roleIds = new ArrayList<>();

    /**
     * Chainable and unchecked for duplicates: adding the same role twice leaves two entries.
     */
    public Group addRole(Role role) {
        roles.add(role);
        return this;
    }
}

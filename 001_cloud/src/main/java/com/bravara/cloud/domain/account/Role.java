/*
 * Maps sy_role: a role named by its required sn, tied to users through UserRole rows, to resources
 * through the sy_role_res join table, and to an optional Unit. isAdminRole reads only the sn, so
 * renaming a role's sn changes whether it counts as the admin role.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@DynamicUpdate
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
@Table(name = "sy_role")
public class Role extends IdEntity {
    /**
     * isAdminRole compares sn against this value. User.isPartner compares each of a user's role sn
     * values against the partner value.
     */
    public static final String SYSTEM_ADMIN_ROLE = "ADMIN";
    public static final String SYSTEM_PARTNER_ROLE = "PARTNER";

    @Column
    private String name;

    @Column(nullable = false)
    private String sn;

    @Column
    private String descript;

    /**
     * The initializer makes new objects enabled. ColumnDefault writes the same default of true
     * into generated DDL.
     */
    @Column
    @ColumnDefault("true")
    private boolean enabled = true;

    @JsonIgnoreProperties(value = "resources", allowSetters = true)
    @ManyToOne
    @JoinColumn
    private Unit unit;

    /**
     * Role owns the lifecycle of its UserRole rows. Saving or deleting a role cascades to them,
     * and a UserRole dropped from the list is deleted.
     */
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @OneToMany(mappedBy = "role", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<UserRole> userRoles = new ArrayList<>();

    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @ManyToMany(cascade = CascadeType.REFRESH)
    @JoinTable(name = "sy_role_res", joinColumns = @JoinColumn(name = "role_id"),
            inverseJoinColumns = @JoinColumn(name = "res_id"))
    @JsonIgnoreProperties(value = "roles", allowSetters = true)
    @OrderBy(value = "location asc")
    private List<Resource> resources = new ArrayList<>();

    @Builder
    public Role(String id, String sn, String name, String descript, boolean enabled, List<UserRole> userRoles,
                List<Resource> resources) {
        // The builder sets neither unit nor any default list, so unit starts null and lists not
        // given stay null.
        super(id);
        this.sn = sn;
        this.name = name;
        this.descript = descript;
        this.enabled = enabled;
        this.userRoles = userRoles;
        this.resources = resources;
    }

    /**
     * 判断角色是管理员角色
     *
     * @return Boolean
     */
    public boolean isAdminRole() {
        // Putting the constant first makes a null sn return false instead of throwing.
        return SYSTEM_ADMIN_ROLE.equals(sn);
    }
}

/*
 * JPA entity that links one user to one role in table sy_user_role. Hibernate's DynamicUpdate
 * makes UPDATE statements include only the columns that changed. Both links are required twice
 * over: by bean validation and by non-null join columns. Lombok supplies chainable setters and a
 * builder, and the all-args constructor is protected.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Where;

/**
 * 用户角色关系
 */
@Getter
@Setter
@Accessors(chain = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Entity
@DynamicUpdate
@SuppressWarnings("ALL")
@Table(name = "sy_user_role")
public class UserRole extends IdEntity {
    /**
     * Loaded lazily, so the user row is read only when first accessed. On JSON output Jackson
     * omits the listed user properties, including userRoles, so the user is not written back into
     * the link; allowSetters still lets them be read on input.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = {
            "userRoles", "resources", "quickMenus",
            "systemAdmin", "partner"
    }, allowSetters = true)
    @JoinColumn(nullable = false)
    private User user;     // 用户

    /**
     * Unlike the user, this many-to-one link uses the default eager fetch. Its JSON leaves out the
     * role's userRoles and resources.
     */
    @NotNull
    @ManyToOne
    @Where(clause = "enabled = True")
    @JsonIgnoreProperties(value = {"userRoles", "resources"}, allowSetters = true)
    @JoinColumn(nullable = false)
    private Role role;    // 角色
}

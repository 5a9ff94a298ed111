package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.IdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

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
import org.springframework.util.CollectionUtils;

@Entity
@DynamicUpdate
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
@Table(name = "sy_user")
public class User extends BaseEntity {
    private static final long serialVersionUID = -7602047101257351821L;

    /**
     * 系统管理员
     */
    public static final String SYSTEM_ADMIN = "admin";

    @Size(max = 50)
    @Column(nullable = false, unique = true, length = 50)
    private String username;

    @Size(min = 1, max = 60)
    @Column(nullable = false, length = 60)
    private String password;

    @Column
    private String realName;

    @Column
    private String pageStyle;

    @Column
    private String layout;

    @Column
    private String avatar;

    /**
     * Builder.Default keeps true for built users too. Without it the builder would leave false.
     */
    @NotNull
    @Builder.Default
    @Column(nullable = false)
    @ColumnDefault(value = "true")
    private boolean enabled = true;

    /**
     * Roles load with every user. Saving a user saves its links, and removing one from the list
     * deletes its row.
     */
    @Builder.Default
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<UserRole> userRoles = new ArrayList<>();

    /**
     * Not stored. Each resource's roles are left out of JSON.
     */
    @Builder.Default
    @Transient
    @JsonIgnoreProperties(value = "roles", allowSetters = true)
    private List<Resource> resources = new ArrayList<>();

    /**
     * Fallback only: getRoleIds returns this list just when userRoles is empty.
     */
    @Transient
    @Builder.Default
    private List<String> roleIds = new ArrayList<>();

    /**
     * 判断用户是系统管理员
     *
     * @return Boolean
     */
    public boolean isSystemAdmin() {
        // Decided by the account name alone, case-sensitive and apart from any role, so "Admin"
        // does not match.
        return SYSTEM_ADMIN.equals(username);
    }

    /**
     * 判断用户是否是合作商
     *
     * @return Boolean
     */
    public boolean isPartner() {
        // allMatch is true on an empty stream, so a user with no roles counts as a partner. One
        // non-partner role makes it false.
        return userRoles.stream().map(UserRole::getRole).map(Role::getSn)
                .allMatch(sn -> Role.SYSTEM_PARTNER_ROLE.equals(sn));
    }

    /**
     * 获取用户所有Role的ID
     *
     * @return List<String>
     */
    public List<String> getRoleIds() {
        // Ids come from userRoles whenever it has entries, and values given to setRoleIds are then
        // ignored.
        return !CollectionUtils.isEmpty(userRoles) ? userRoles.stream()
                .map(UserRole::getRole)
                .map(IdEntity::getId)
                .collect(Collectors.toList()) : roleIds;
    }

}

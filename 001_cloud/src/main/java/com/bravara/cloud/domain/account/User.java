/*
 * Maps sy_user: a login account with its profile fields, login authorizations, direct roles and
 * groups, plus the transient resources and roleIds, which are never stored. The add methods point
 * each child at this user before adding it, so cascaded saves write the user key. The static
 * enhanceRole merges direct roles with every group's roles and drops duplicates. The other methods
 * answer login questions: password match, expiry per sign type, admin account and partner status.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.enums.SignType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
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
import lombok.experimental.Accessors;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.CollectionUtils;

@Entity
@DynamicUpdate
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
@Accessors(chain = true)
@Table(name = "sy_user")
public class User extends BaseEntity {
    private static final long serialVersionUID = -7602047101257351821L;

    /**
     * 系统管理员
     */
    public static final String SYSTEM_ADMIN = "admin";

    /**
     * The length check matches the 50-character column, and the unique constraint stops two users
     * from sharing a name.
     */
    @Size(max = 50)
    @Column(nullable = false, unique = true, length = 50)
    private String username;

    /**
     * This holds the encoded form that passwordMatches hands to the encoder.
     */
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

    @Column(length = 64)
    private String email;

    @Column(length = 32)
    private String mobile;

    /**
     * 登录授权(用户名、手机、邮箱及第三方)
     */
    @Builder.Default
    @JsonIgnoreProperties(value = "user", allowSetters = true)
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<UserAuth> userAuths = new ArrayList<>();

    /**
     * 所在分组(sy_group_user, 由分组一方保存), 保存用户不改动
     */
    @Builder.Default
    @JsonIgnoreProperties(value = "roles", allowSetters = true)
    @ManyToMany(mappedBy = "users")
    private List<Group> groups = new ArrayList<>();

    @NotNull
    @Builder.Default
    @Column(nullable = false)
    @ColumnDefault(value = "true")
    private boolean enabled = true;

    /**
     * Loaded eagerly with the user, by separate selects batched 30 users at a time, so isPartner
     * and getRoleIds can read the roles. Cascade ALL with orphanRemoval makes the user own these
     * rows.
     */
    @Builder.Default
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<UserRole> userRoles = new ArrayList<>();

    /**
     * Not persisted. Builder.Default gives builder-made users an empty list instead of null.
     */
    @Builder.Default
    @Transient
    @JsonIgnoreProperties(value = "roles", allowSetters = true)
    private List<Resource> resources = new ArrayList<>();

    @Transient
    @Builder.Default
    private List<String> roleIds = new ArrayList<>();

    /**
     * 用户的角色
     */
    public static Function<User, Collection<Role>> enhanceRole = user -> Stream.concat(
            user.getUserRoles().stream().map(UserRole::getRole),
            user.getGroups().stream().flatMap(group -> group.getRoles().stream())).distinct().collect(Collectors.toList());

    /**
     * setUser returns the same UserAuth, so it points at this user before joining the list. With
     * mappedBy, the key is written only from that side.
     */
    public User addUserAuth(UserAuth userAuth) {
        userAuths.add(userAuth.setUser(this));
        return this;
    }

    public User addUserRole(UserRole userRole) {
        userRoles.add(userRole.setUser(this));
        return this;
    }

    public boolean passwordMatches(String rawPassword, PasswordEncoder passwordEncoder) {
        return passwordEncoder.matches(rawPassword, password);
    }

    /**
     * 该登录类型的授权是否过期
     */
    public boolean isExpired(SignType signType) {
        // Returns true if any authorization of this sign type has expired, and false if the user
        // has none of that type. A null signType throws.
        return userAuths.stream().filter(auth -> signType.equals(auth.getSignType())).anyMatch(UserAuth::isExpired);
    }

    /**
     * 判断用户是系统管理员
     *
     * @return Boolean
     */
    public boolean isSystemAdmin() {
        // Decided by username alone: a user named admin is true even without an ADMIN role.
        return SYSTEM_ADMIN.equals(username);
    }

    /**
     * 判断用户是否是合作商
     *
     * @return Boolean
     */
    public boolean isPartner() {
        // A user with no roles is not a partner. One non-partner role makes it false.
        return !userRoles.isEmpty() && userRoles.stream().map(UserRole::getRole).map(Role::getSn)
                .allMatch(sn -> Role.SYSTEM_PARTNER_ROLE.equals(sn));
    }

    /**
     * 获取用户所有Role的ID
     *
     * @return List<String>
     */
    public List<String> getRoleIds() {
        // With two UserRoles this returns their two role ids. When userRoles is empty or null, it
        // returns the transient roleIds list object itself.
        return !CollectionUtils.isEmpty(userRoles) ? userRoles.stream()
                .map(UserRole::getRole)
                .map(IdEntity::getId)
                .collect(Collectors.toList()) : roleIds;
    }

}

/*
 * Security principal built from a domain User. build copies the user's bean properties, then sets
 * the password, phone, role-derived authorities and status flags. Lombok generates fluent
 * accessors such as username(), so the UserDetails getters are written out by hand to meet the
 * interface. Roles become authorities with a ROLE_ prefix, and eliminateRole strips that prefix
 * for callers going the other way.
 */
package com.bravara.cloud.security.core.userdetails;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bravara.cloud.domain.account.Role;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.util.Collection;
import java.util.Date;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;

@Data
@Accessors(fluent = true)
public class SecurityUserDetails implements UserDetails, CredentialsContainer {
    private static final long serialVersionUID = -2352663830719889887L;

    /**
     * Kept out of JSON output and cleared by eraseCredentials.
     */
    @JsonIgnore
    private String password;
    private String username;
    private String realName;
    private String phone;
    private String identityCard;
    private String birthday;
    private String avatar;
    private Collection<Authority> authorities;
    private boolean accountNonExpired;
    private boolean accountNonLocked;
    private boolean credentialsNonExpired;
    /**
     * Starts as UAA, the same sign type build uses for its expiry check.
     */
    private SignType signType = SignType.UAA;
    private boolean enabled;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createdDate;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date lastModifiedDate;

    /**
     * Identity mapping, so build stores the password exactly as the User holds it.
     */
    private static Function<String, String> passwordEncoder = (encode) -> encode;

    /**
     * ROLE_前缀处理
     */
    private static Function<String, String> prefixRole = (role) ->
            StringUtils.isNotBlank(role) && !role.startsWith("ROLE_") ? "ROLE_" + role : role;

    /**
     * Reverse of the prefixing: "ROLE_ADMIN" becomes "ADMIN", while names without the prefix,
     * blank or null, come back unchanged.
     */
    public static Function<String, String> eliminateRole = (role) ->
            StringUtils.isNotBlank(role) && role.startsWith("ROLE_") ? StringUtils.substringAfter(role, "ROLE_") : role;

    /**
     * 创建UserDetails
     */
    public static SecurityUserDetails build(User user) {
        // One expiry result drives both accountNonExpired and credentialsNonExpired, and one
        // enabled flag drives both accountNonLocked and enabled.
        boolean isExpired = user.isExpired(SignType.UAA);
        boolean enabled = user.isEnabled();
        // Each role sn gets the ROLE_ prefix ("ADMIN" becomes "ROLE_ADMIN", "ROLE_ADMIN" is left
        // as is). It then passes through AuthorityUtils into SimpleGrantedAuthority objects and is
        // copied into Authority instances. Values set in this chain override whatever
        // BeanConvertKit copied for the same fields.
        return BeanConvertKit.convert(user, SecurityUserDetails.class)
                .password(passwordEncoder.apply(user.getPassword()))
                .username(user.getUsername())
                .phone(user.getMobile())
                .authorities(AuthorityUtils.createAuthorityList(User.enhanceRole.apply(user)
                        .stream().map(Role::getSn)
                        .map(prefixRole).toArray(String[]::new))
                        .stream().map(v -> new Authority().setAuthority(v.getAuthority()))
                        .collect(Collectors.toList()))
                .accountNonExpired(!isExpired)
                .credentialsNonExpired(!isExpired)
                .accountNonLocked(enabled)
                .enabled(enabled);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @Override
    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Nulls the password so it does not stay with the principal once credentials are erased.
     */
    @Override
    public void eraseCredentials() {
        this.password = null;
    }

    /**
     * chain=true with fluent=false gives setters like setAuthority that return this, which the
     * mapping in build relies on. The id field is never set there.
     */
    @Data
    @Accessors(chain = true, fluent = false)
    public static class Authority implements GrantedAuthority {
        private static final long serialVersionUID = -2804035649334324390L;

        protected String id;
        private String authority;
    }
}

/*
 * JPA entity for one way a user signs in, holding the identifier, credential, sign type, optional
 * app key, refresh token and expiry; isExpired judges validity from the expiry alone.
 */
package com.bravara.cloud.domain.account;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.enums.SignType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 用户登录授权: identifier 为登录标识, credential 为凭证(第三方为令牌)
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "sy_user_auth")
public class UserAuth extends IdEntity {
    private static final long serialVersionUID = 3380462932961375740L;

    /**
     * Loaded lazily; on output the user's auths, roles and resources are left out so the user does
     * not serialize this record again.
     */
    @JsonIgnoreProperties(value = {"userAuths", "userRoles", "resources"}, allowSetters = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(nullable = false)
    private User user;

    @Column(length = 128, nullable = false)
    private String identifier;

    @Column(length = 2048)
    private String credential;

    @Column(length = 64)
    private String appKey;

    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private SignType signType;

    @Column(length = 2048)
    private String refreshToken;

    @Column
    private Date expiredDate;

    /**
     * 无过期时间视为不过期
     */
    public boolean isExpired() {
        // Checked against the clock on each call; since before is strict, an expiry equal to the
        // current instant does not count as expired.
        return Objects.nonNull(expiredDate) && expiredDate.before(new Date());
    }
}

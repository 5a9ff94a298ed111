/*
 * JPA entity for table oauth_access_token with a string id and a many-to-one link to its
 * RefreshToken through a foreign-key column.
 */
package com.bravara.cloud.domain.oauth2;

import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 访问令牌, 属于一个刷新令牌
 */
@Getter
@Setter
@Entity
@Table(name = "oauth_access_token")
public class AccessToken extends IdEntity {
    private static final long serialVersionUID = -8570419224211393127L;

    @ManyToOne
    @JoinColumn
    private RefreshToken refreshToken;
}

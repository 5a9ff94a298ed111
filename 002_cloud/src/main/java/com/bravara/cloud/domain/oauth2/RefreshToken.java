/*
 * Persists a refresh token together with the authentication it was issued for, keyed by a unique
 * token id. The token object goes through a JSON attribute converter, the authentication is stored
 * as a large object, and access tokens point back to this row.
 */
package com.bravara.cloud.domain.oauth2;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.oauth2.converters.OAuth2RefreshTokenPersistenceConverters;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

@Data
@Entity
@Table(name = "oauth_refresh_token")
@DynamicUpdate
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@ToString(exclude = {"token", "authentication", "accessTokens"})
public class RefreshToken extends IdEntity {
    // Only tokenId takes part in equals and hashCode, so two instances with the same token id
    // compare equal whatever their id or payload.
    @EqualsAndHashCode.Include
    @NotBlank
    @Column(nullable = false, unique = true)
    private String tokenId;

    @NotNull
    @Convert(converter = OAuth2RefreshTokenPersistenceConverters.class)
    @Column(name = "serialized_token", nullable = false)
    private OAuth2RefreshToken token;

    @NotNull
    @Lob
    @Column(name = "serialized_authentication", nullable = false)
    private OAuth2Authentication authentication;

    // The access-token side owns the foreign key, so adding to this set alone writes nothing.
    // toString skips this set along with both serialized payloads.
    @OneToMany(mappedBy = "refreshToken")
    private Set<AccessToken> accessTokens = new HashSet<>();
}

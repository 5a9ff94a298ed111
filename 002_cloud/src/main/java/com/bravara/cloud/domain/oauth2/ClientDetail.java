/*
 * JPA entity for an OAuth client in oauth_client_detail, with a unique client id, optional token
 * lifetimes and the API grants it owns. Two static functions turn grants into authority strings
 * and back; @DynamicUpdate makes updates write only the changed columns.
 */
package com.bravara.cloud.domain.oauth2;

import com.bravara.cloud.constants.Constants;
import com.bravara.cloud.domain.IdEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 客户端(应用), authorities 为授权的 API
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "oauth_client_detail")
@DynamicUpdate
public class ClientDetail extends IdEntity {
    private static final long serialVersionUID = -6331626471359468157L;

    /**
     * API 授权: AUTH_ + stage:apiId
     */
    public static Function<List<ClientDetailApi>, List<String>> prefixAuthority = apis -> apis.stream()
            .map(api -> Constants.AUTH_PREFIX + api.getStage() + ":" + api.getApiId())
            .collect(Collectors.toList());

    /**
     * Strips a leading AUTH_PREFIX and returns null, blank or unprefixed input as is, so for a
     * grant with stage S and api a1, prefixAuthority gives the prefix plus S:a1, and this returns
     * S:a1.
     */
    public static Function<String, String> eliminateAuthority = authority ->
            StringUtils.isNotBlank(authority) && authority.startsWith(Constants.AUTH_PREFIX) ?
                    StringUtils.substringAfter(authority, Constants.AUTH_PREFIX) : authority;

    @Column(length = 64, nullable = false, unique = true)
    private String clientId;

    @Column
    private Integer accessTokenValidity;

    @Column
    private Integer refreshTokenValidity;

    /**
     * Loaded together with the client, and orphanRemoval deletes a grant's row once it leaves this
     * list; clientDetail is skipped when writing JSON so the back-link does not loop.
     */
    @JsonIgnoreProperties(value = "clientDetail", allowSetters = true)
    @OneToMany(mappedBy = "clientDetail", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ClientDetailApi> authorities = new ArrayList<>();
}

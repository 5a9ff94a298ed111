/*
 * JPA entity in oauth_client_detail_api for one API grant: a required stage, stored by name, and a
 * required api id, tied to its client.
 */
package com.bravara.cloud.domain.oauth2;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.enums.Stage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 客户端授权的 API
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "oauth_client_detail_api")
public class ClientDetailApi extends IdEntity {
    private static final long serialVersionUID = 2254360925326426370L;

    /**
     * Owning side of the link: the foreign key is written from this field, so a grant added to
     * ClientDetail.authorities must also have this field set; it is left out of JSON.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn
    private ClientDetail clientDetail;

    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private Stage stage;

    @Column(length = 64, nullable = false)
    private String apiId;
}

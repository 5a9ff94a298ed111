/*
 * JPA entity for table oauth_scope holding only an id and the inverse side of ClientDetailScope's
 * scope link, so changing this list writes no foreign key.
 */
package com.bravara.cloud.domain.oauth2;

import com.bravara.cloud.domain.IdEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 授权范围
 */
@Getter
@Setter
@Entity
@Table(name = "oauth_scope")
public class Scope extends IdEntity {
    private static final long serialVersionUID = 8032797232744850233L;

    @OneToMany(mappedBy = "scope")
    private List<ClientDetailScope> clientDetailScopes = new ArrayList<>();
}

/*
 * Join entity tying one client detail to one scope, with an auto-approve flag for that pair.
 * Equality and hashing use the client, the scope and the flag but not the inherited id, because
 * callSuper is false.
 */
package com.bravara.cloud.domain.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

@Data
@Entity
@Table(name = "oauth_client_detail_scope")
@DynamicUpdate
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
public class ClientDetailScope extends IdEntity {
    @ManyToOne
    @JoinColumn
    private ClientDetail clientDetail;

    @ManyToOne
    @JoinColumn
    @JsonIgnoreProperties(value = {"id", "clientDetailScopes"}, allowSetters = true)
    private Scope scope;

    /**
     * Defaults to false both in the schema and in Java, so a link is not auto-approved unless the
     * flag is set.
     */
    @Column
    @ColumnDefault(value = "false")
    private boolean autoApprove = false;
}

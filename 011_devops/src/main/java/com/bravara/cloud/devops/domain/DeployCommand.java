/*
 * A JPA entity for one command line stored in ops_deploy_cmd. It belongs to a DeployTemplate and
 * carries a sudo flag and an integer location.
 */
package com.bravara.cloud.devops.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_deploy_cmd")
@EqualsAndHashCode(callSuper = true)
public class DeployCommand extends BaseEntity {
    private static final long serialVersionUID = 4313514822999219764L;
    /**
     * When JSON is read, any commands property inside the template is ignored, and allowGetters
     * still lets it be written out. The template row loads lazily, on first access.
     */
    @JsonIgnoreProperties(value = "commands", allowGetters = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn
    private DeployTemplate template;
    /**
     * The field initializer and the column default agree on false, so new objects and rows
     * inserted directly start out the same.
     */
    @Column
    @ColumnDefault(value = "false")
    private boolean sudo = false;
    @Column(length = 512, nullable = false)
    private String cmd;
    /**
     * Location defaults to 1, both in Java and in the generated DDL.
     */
    @Column(nullable = false)
    @ColumnDefault(value = "'1'")
    private Integer location = 1;
}

/*
 * Mapped superclass that adds audit columns to every entity table extending it: who created and
 * who last modified a row, as text of up to 64 characters, and when, alongside the string id from
 * IdEntity. Setters chain and return the entity.
 */
package com.bravara.cloud.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 实体基类: 创建与修改记录
 */
@Getter
@Setter
@Accessors(chain = true)
@MappedSuperclass
public class BaseEntity extends IdEntity {
    private static final long serialVersionUID = -2196285624851578433L;

    @Column(length = 64)
    protected String createdBy;

    @Column
    protected Date createdDate;

    @Column(length = 64)
    protected String lastModifiedBy;

    @Column
    protected Date lastModifiedDate;

    public BaseEntity() {
    }

    /**
     * For subclasses that set all four audit values in one step.
     */
    protected BaseEntity(String createdBy, Date createdDate, String lastModifiedBy, Date lastModifiedDate) {
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
    }
}

/*
 * Mapped superclass giving each entity a string primary key of up to 64 characters, filled with a
 * random UUID just before first insert when none was set; isNew treats a null or empty id as
 * unsaved.
 */
package com.bravara.cloud.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

import org.springframework.util.StringUtils;

/**
 * 主键基类: 字符串主键, 未指定时由UUID生成
 */
@MappedSuperclass
public class IdEntity implements Serializable {
    private static final long serialVersionUID = 3537454618640734395L;

    @Id
    @Column(length = 64)
    protected String id;

    public IdEntity() {
    }

    public IdEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The generic return lets chains keep the subclass type, as in new
     * Item().setId(id).setName(n); the cast is unchecked, so T must match the object's real class.
     */
    @SuppressWarnings("unchecked")
    public <T extends IdEntity> T setId(String id) {
        this.id = id;
        return (T) this;
    }

    /**
     * A given id is kept, also when merge inserts the entity
     */
    @PrePersist
    protected void generateId() {
        if (isNew()) id = UUID.randomUUID().toString();
    }

    /**
     * 未保存的实体没有主键
     */
    @JsonIgnore
    public boolean isNew() {
        return StringUtils.isEmpty(id);
    }
}

package com.bravara.cloud.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;
import org.springframework.util.StringUtils;

/**
 * 主键基类: 字符串主键, 未指定时由UUID生成
 */
@MappedSuperclass
public class IdEntity implements Serializable {
    private static final long serialVersionUID = 3537454618640734395L;

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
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

    @SuppressWarnings("unchecked")
    public <T extends IdEntity> T setId(String id) {
        this.id = id;
        return (T) this;
    }

    /**
     * 未保存的实体没有主键
     */
    @JsonIgnore
    public boolean isNew() {
        return StringUtils.isEmpty(id);
    }
}

/*
 * JPA entity in sy_config that holds one system parameter as a unique key, a value of up to 1024
 * characters and an enabled flag.
 */
package com.bravara.cloud.admin.domain.system;

import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;

/**
 * 系统参数: 启用的参数缓存于 bravara:system:config
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "sy_config")
public class Config extends BaseEntity {
    private static final long serialVersionUID = 5301722000410264373L;

    /**
     * Unique and non-null, so each key appears in at most one row.
     */
    @Column(length = 128, nullable = false, unique = true)
    private String k;

    @Column(length = 1024)
    private String v;

    /**
     * Defaults to true both for new objects in Java and as the column default in generated DDL.
     */
    @Column
    @ColumnDefault("true")
    private boolean enabled = true;
}

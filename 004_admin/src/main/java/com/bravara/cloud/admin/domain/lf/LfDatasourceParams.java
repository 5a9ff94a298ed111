/*
 * JPA entity in lf_datasource_params that holds one named parameter of a datasource's SQL, with an
 * optional default value. Equality and printing leave out the datasource.
 */
package com.bravara.cloud.admin.domain.lf;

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

/**
 * 数据源SQL参数: SQL 中的 ${field} 未传值时取 defaultValue
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
@Entity
@Table(name = "lf_datasource_params")
public class LfDatasourceParams extends IdEntity {
    private static final long serialVersionUID = -8461392911733412386L;

    /**
     * This side owns the join column to the datasource.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne
    @JoinColumn
    private LfDatasource datasource;

    /**
     * The placeholder name used in the SQL; it must be present.
     */
    @Column(nullable = false)
    private String field;

    /**
     * May be null; a test in this project shows that a parameter without a default leaves its
     * placeholder unfilled.
     */
    @Column
    private String defaultValue;
}

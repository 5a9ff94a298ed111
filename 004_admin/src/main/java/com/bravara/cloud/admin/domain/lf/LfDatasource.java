/*
 * JPA entity for table lf_datasource: a named SQL command run against the connection id held in
 * db, with an optional virtual mode and its parameter rows. The params are owned by this entity:
 * they load eagerly in one subselect, cascade every operation and are deleted once dropped from
 * the list, so setParams edits the existing list in place instead of swapping it. dbType is
 * computed by Hibernate when the row loads.
 */
package com.bravara.cloud.admin.domain.lf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Formula;
import org.springframework.util.StringUtils;

@Entity
@Table(name = "lf_datasource")
@DynamicUpdate
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class LfDatasource extends BaseEntity {
    private static final long serialVersionUID = -3939152460628431554L;

    // 名称
    @Column(nullable = false)
    private String name;

    // 连接ID
    @Column(nullable = false)
    private String db;

    // sql命令
    @Column(columnDefinition = "text", nullable = false)
    private String sqlCmd;

    // 是否是虚拟的
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean virtual = false;

    // 虚拟链接ID字段，多个用;分开
    @Column
    private String virtualLinkIds;

    // sql 参数
    @JsonIgnoreProperties(value = "datasource", allowSetters = true)
    @Fetch(value = FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "datasource", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<LfDatasourceParams> params = new ArrayList<>();

    /**
     * Read-only subquery that takes the type of the lf_database row whose id equals this row's db
     * column. It is never written back.
     */
    @Formula(value = "(select d.type from lf_database d where d.id=db)")
    private String dbType;

    /**
     * Params with an empty field are dropped, and the rest become this datasource's params. A null
     * argument clears params.
     */
    public LfDatasource setParams(List<LfDatasourceParams> params) {
        Optional.ofNullable(params).map(c -> {
            // This mutates the caller's list, and isEmpty treats null and "" alike. For example,
            // fields [a, "", null] leave only the param with a.
            c.removeIf(param -> StringUtils.isEmpty(param.getField()));
            this.params.clear();
            this.params.addAll(c);
            // Each param gets its back-reference because the datasource side is mappedBy, and the
            // param row carries the foreign key.
            this.params.forEach(item -> item.setDatasource(this));
            return c;
        }).orElseGet(() -> {
            this.params.clear();
            return null;
        });
        return this;
    }
}

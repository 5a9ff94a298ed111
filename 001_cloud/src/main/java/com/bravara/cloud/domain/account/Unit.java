/*
 * JPA entity for an organisational unit and its resources; tree() fills the transient children
 * lists to turn a flat list into a hierarchy in memory.
 */
package com.bravara.cloud.domain.account;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 组织单元: code 每级三位, parentId 为 -1 是根
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "sy_unit")
public class Unit extends BaseEntity {
    private static final long serialVersionUID = 4395316373522290475L;

    @Column(length = 64, nullable = false)
    private String name;

    @Column(length = 64)
    private String code;

    /**
     * Set in Java and as the column default, so a unit is a root until a parent is assigned.
     */
    @Column(length = 64)
    @ColumnDefault("'-1'")
    private String parentId = "-1";

    @Column
    @ColumnDefault("false")
    private boolean hasChildren = false;

    /**
     * 系统内置, 不可删除
     */
    @Column
    @ColumnDefault("false")
    private boolean system = false;

    @JsonIgnoreProperties(value = {"roles", "children"}, allowSetters = true)
    @ManyToMany
    @JoinTable(name = "sy_unit_res", joinColumns = @JoinColumn(name = "unit_id"),
            inverseJoinColumns = @JoinColumn(name = "res_id"))
    private List<Resource> resources = new ArrayList<>();

    /**
     * Not persisted; only tree() fills it.
     */
    @Transient
    private List<Unit> children = new ArrayList<>();

    /**
     * 按上级组装组织树, 上级不在列表中的为根
     */
    public static List<Unit> tree(List<Unit> units) {
        // Index by id in input order; for duplicate ids the first unit is kept as the parent
        // candidate.
        Map<String, Unit> map = units.stream()
                .collect(Collectors.toMap(Unit::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        List<Unit> roots = new ArrayList<>();
        // Each unit joins its parent's children when that parent is in the list, else the roots:
        // A(-1), B(parent A), C(parent X, not listed) give roots [A, C] with B under A. Children
        // are appended, so calling tree again on the same objects adds them twice.
        units.forEach(unit -> Optional.ofNullable(map.get(unit.getParentId()))
                .map(Unit::getChildren).orElse(roots).add(unit));
        return roots;
    }
}

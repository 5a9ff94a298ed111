/*
 * JPA entity for a data dictionary in sy_dict: a node in a hierarchy via parentId, with ordered
 * items saved along with it and an unmapped children list that tree fills from a flat list.
 */
package com.bravara.cloud.domain.system;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 数据字典
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "sy_dict")
@DynamicUpdate
public class Dict extends BaseEntity {
    private static final long serialVersionUID = -3187560427373463510L;

    @Column(length = 64)
    private String sn;                      // 字典标识

    @Column(length = 64)
    private String name;                    // 字典名称

    @Column(length = 64)
    private String code;                    // 层级编码

    @Column(length = 64)
    @ColumnDefault("'-1'")
    private String parentId = "-1";         // 上级, -1 为根

    @Column
    @ColumnDefault("false")
    private boolean hasChildren = false;

    @Column(length = 64)
    private String icon;

    /**
     * Cascade and orphanRemoval mean items are saved with the dict and a removed item's row is
     * deleted; loaded items come sorted by location, ascending.
     */
    @JsonIgnoreProperties(value = "dict", allowSetters = true)
    @OneToMany(mappedBy = "dict", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("location asc")
    private List<DictItem> items = new ArrayList<>();

    @Transient
    private List<Dict> children = new ArrayList<>();   // 子节点(无实体对应)

    /**
     * 按上级组装字典树, 上级不在列表中的为根
     */
    public static List<Dict> tree(List<Dict> dicts) {
        // Indexes dicts by id in input order; on a repeated id the first dict wins, and later ones
        // can only become children, never parents.
        Map<String, Dict> map = dicts.stream()
                .collect(Collectors.toMap(Dict::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        List<Dict> roots = new ArrayList<>();
        // Each dict goes under its parent when that parent is in the list, else into roots; e.g. a
        // with parent -1 and b with parent a give roots [a], with a's children [b]. Dicts are
        // appended to the existing children lists, so a second call on the same objects adds them
        // twice.
        dicts.forEach(dict -> Optional.ofNullable(map.get(dict.getParentId()))
                .map(Dict::getChildren).orElse(roots).add(dict));
        return roots;
    }
}

/*
 * JPA entity for table gw_group_stage that ties an API group to one Stage and that stage's
 * key/value list. The list is stored through KeyValuePersistenceConverters in a single text
 * column, and Lombok equality covers only stage and params.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.converters.KeyValuePersistenceConverters;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.kit.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * API分组环境变量: 路径中的 #key# 按环境替换为 value
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
@Entity
@Table(name = "gw_group_stage")
public class GroupStage extends IdEntity {
    private static final long serialVersionUID = 4150937771358617703L;

    /**
     * This side owns the join column to the group; it is left out of equals, hashCode and
     * toString.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne
    @JoinColumn
    private ApiGroup group;

    /**
     * Stored by constant name rather than ordinal, so reordering the Stage constants leaves
     * existing rows valid.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private Stage stage;

    /**
     * Starts as an empty list, so a new row has a list to add to before anything is set.
     */
    @Convert(converter = KeyValuePersistenceConverters.class)
    @Column(columnDefinition = "text")
    private List<KeyValue> params = new ArrayList<>();
}

/*
 * Entity for one dictionary item. Each row belongs to exactly one parent dictionary and carries
 * two plain string columns, a nullable integer location, an enabled flag and a list of strings
 * kept in a single text column.
 */
package com.bravara.cloud.domain.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.converters.ListPersistenceConverters;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

@Data
@Entity
@Table(name = "sy_dict_item")
@DynamicUpdate
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class DictItem extends BaseEntity {
    private static final long serialVersionUID = 2068280064227727073L;

    /**
     * Required and lazily fetched. The parent's items property is left out of JSON output but
     * still accepted on input.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnoreProperties(value = "items", allowSetters = true)
    @JoinColumn(nullable = false)
    private Dict dict;

    @Column
    private String k;

    @Column
    private String v;

    @Column
    private Integer location;

    @Column
    @ColumnDefault(value = "true")
    private boolean enabled = true;

    /**
     * Converted by ListPersistenceConverters into a text column, and starts as an empty list
     * rather than null.
     */
    @Convert(converter = ListPersistenceConverters.class)
    @Column(name = "relations", columnDefinition = "text")
    private List<String> relations = new ArrayList<>();
}

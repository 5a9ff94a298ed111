/*
 * JPA entity in lf_chart that stores a chart's name and its JSON configuration text; updates write
 * only changed columns.
 */
package com.bravara.cloud.admin.domain.lf;

import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 图表: configs 为 JSON, {"datasource":[{"id":数据源ID,"xAxis":X轴字段}...],"charts":图表配置}
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "lf_chart")
@DynamicUpdate
public class LfChart extends BaseEntity {
    private static final long serialVersionUID = -4745958385869560745L;

    /**
     * Required in the database.
     */
    @Column(nullable = false)
    private String name;

    /**
     * A text column, so the JSON can grow past the default varchar length.
     */
    @Column(columnDefinition = "text")
    private String configs;
}

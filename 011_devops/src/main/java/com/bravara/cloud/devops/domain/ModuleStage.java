package com.bravara.cloud.devops.domain;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 环境配置: 一个模块在一个环境下的配置
 */
@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_module_stage")
@EqualsAndHashCode(callSuper = true, exclude = "module")
@ToString(exclude = "module")
public class ModuleStage extends BaseEntity {
    private static final long serialVersionUID = -1619832158356820234L;
    @JsonIgnore
    @ManyToOne
    @JoinColumn(nullable = false)
    private Module module;
    @ManyToOne
    @JoinColumn(nullable = false)
    private Stage stage;
    @Lob
    @Column
    private String config;
}

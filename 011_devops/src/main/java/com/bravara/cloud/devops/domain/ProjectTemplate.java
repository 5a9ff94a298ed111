package com.bravara.cloud.devops.domain;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 部署编排: 项目所用的部署命令模板
 */
@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_project_template")
@EqualsAndHashCode(callSuper = true, exclude = "project")
@ToString(exclude = "project")
public class ProjectTemplate extends BaseEntity {
    private static final long serialVersionUID = -2565663339526271970L;
    @JsonIgnore
    @ManyToOne
    @JoinColumn(nullable = false)
    private Project project;
    @ManyToOne
    @JoinColumn(nullable = false)
    private DeployTemplate template;
}

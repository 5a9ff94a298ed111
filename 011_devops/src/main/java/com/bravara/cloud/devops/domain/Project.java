/*
 * A JPA entity for a project in ops_project. Its prefix, format, data key and context get the same
 * defaults in Java and as column defaults. It owns stages and templates, which cascade all
 * operations with orphan removal. It also owns modules, which cascade without orphan removal. Each
 * list setter replaces the list contents in place and points every child back at this project.
 */
package com.bravara.cloud.devops.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.devops.domain.enums.ConfigFormat;
import com.bravara.cloud.domain.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_project")
@EqualsAndHashCode(callSuper = true)
public class Project extends BaseEntity {
    private static final long serialVersionUID = -4307744975985306595L;
    @Column(length = 64, nullable = false)
    private String name;
    /**
     * The prefix defaults to "config" in both the Java initializer and the DDL, so rows inserted
     * outside JPA match new objects.
     */
    @Column(length = 32, nullable = false)
    @ColumnDefault(value = "'config'")
    private String prefix = "config";
    /**
     * STRING stores the constant's name, such as YAML, so reordering the enum does not change
     * stored values. Names must fit in 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    @ColumnDefault(value = "'YAML'")
    private ConfigFormat format = ConfigFormat.YAML;
    @Column(length = 32, nullable = false)
    @ColumnDefault(value = "'data'")
    private String dataKey = "data";
    @Column(length = 32, nullable = false)
    @ColumnDefault(value = "'application'")
    private String context = "application";
    @Column(length = 512)
    private String description;
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectStage> projectStages = new ArrayList<>();
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectTemplate> projectTemplates = new ArrayList<>();
    /**
     * Inside a project's JSON, each module's project and moduleStages are left out when written,
     * which prevents a loop back to this project. allowSetters still lets them be read from input.
     */
    @JsonIgnoreProperties(value = {"project", "moduleStages"}, allowSetters = true)
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL)
    private List<Module> modules = new ArrayList<>();

    /**
     * The existing list is cleared and refilled with the given stages, and each stage's project is
     * set to this. For example, [s1, s2] leaves exactly s1 and s2, with s1.getProject() == this.
     * Stages dropped from the list are deleted through orphanRemoval. A null argument sets the
     * field to null. Returns this for chaining.
     */
    public Project setProjectStages(List<ProjectStage> projectStages) {
        Optional.ofNullable(projectStages).map(c -> {
            if (this.projectStages == null) {
                this.projectStages = new ArrayList<>();
            }
            this.projectStages.clear();
            this.projectStages.addAll(c);
            this.projectStages.forEach(item -> item.setProject(this));
            return c;
        }).orElseGet(() -> {
            this.projectStages = null;
            return null;
        });
        return this;
    }

    /**
     * Same steps as setProjectStages: refill in place, set each template's back-reference, and
     * null clears the field.
     */
    public Project setProjectTemplates(List<ProjectTemplate> projectTemplates) {
        Optional.ofNullable(projectTemplates).map(c -> {
            if (this.projectTemplates == null) {
                this.projectTemplates = new ArrayList<>();
            }
            this.projectTemplates.clear();
            this.projectTemplates.addAll(c);
            this.projectTemplates.forEach(item -> item.setProject(this));
            return c;
        }).orElseGet(() -> {
            this.projectTemplates = null;
            return null;
        });
        return this;
    }

    /**
     * Refills the list and sets each module's project to this. Modules no longer in the list are
     * not touched, so they keep their old project value and are not deleted.
     */
    public Project setModules(List<Module> modules) {
        Optional.ofNullable(modules).map(c -> {
            if (this.modules == null) {
                this.modules = new ArrayList<>();
            }
            this.modules.clear();
            this.modules.addAll(c);
            this.modules.forEach(item -> item.setProject(this));
            return c;
        }).orElseGet(() -> {
            this.modules = null;
            return null;
        });
        return this;
    }
}

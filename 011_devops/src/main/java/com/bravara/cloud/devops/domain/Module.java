/*
 * A JPA entity for one module of a Project, stored in ops_module, which owns its stages and its
 * templates. Both child lists cascade every operation and delete any child removed from the list.
 * The custom setters refill the existing list in place, so a managed collection stays the same
 * instance, and they point each child's module reference back at this object so the mappedBy side
 * is saved correctly.
 */
package com.bravara.cloud.devops.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_module")
@EqualsAndHashCode(callSuper = true)
public class Module extends BaseEntity {
    private static final long serialVersionUID = -100437038908704074L;
    /**
     * When the project is written or read as JSON, its stage, template and module lists are
     * skipped, so a module's JSON does not loop back through project.modules.
     */
    @JsonIgnoreProperties({"projectStages", "projectTemplates", "modules"})
    @ManyToOne
    @JoinColumn(nullable = false)
    private Project project;
    @Column(length = 64, nullable = false)
    private String name;
    @Column(length = 32)
    private String context;
    /**
     * SUBSELECT loads the stages of every module fetched by one query in a single extra select,
     * instead of one select per module.
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ModuleStage> moduleStages = new ArrayList<>();
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ModuleTemplate> moduleTemplates = new ArrayList<>();

    /**
     * Given a list, the existing list is created if missing, cleared and refilled, and each
     * stage's module is set to this. Passing [a, b] leaves a and b with a.getModule() == this.
     * Passing null sets the field to null. Returns this for chaining.
     */
    public Module setModuleStages(List<ModuleStage> moduleStages) {
        Optional.ofNullable(moduleStages).map(c -> {
            if (this.moduleStages == null) {
                this.moduleStages = new ArrayList<>();
            }
            this.moduleStages.clear();
            this.moduleStages.addAll(c);
            this.moduleStages.forEach(item -> item.setModule(this));
            return c;
        }).orElseGet(() -> {
            this.moduleStages = null;
            return null;
        });
        return this;
    }

    /**
     * Works like setModuleStages: the list is refilled in place and each template's back-reference
     * is set, while null clears the field.
     */
    public Module setModuleTemplates(List<ModuleTemplate> moduleTemplates) {
        Optional.ofNullable(moduleTemplates).map(c -> {
            if (this.moduleTemplates == null) {
                this.moduleTemplates = new ArrayList<>();
            }
            this.moduleTemplates.clear();
            this.moduleTemplates.addAll(c);
            this.moduleTemplates.forEach(item -> item.setModule(this));
            return c;
        }).orElseGet(() -> {
            this.moduleTemplates = null;
            return null;
        });
        return this;
    }
}

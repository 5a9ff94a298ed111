/*
 * JPA entity for a named deploy template tied to one Machine and owning a list of DeployCommand
 * rows. Commands are saved and deleted with the template through cascade and orphan removal. They
 * are left out of equals, hashCode and toString, so those methods never walk the list.
 */
package com.bravara.cloud.devops.domain;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 部署命令模板: 在一台主机上依次执行的命令
 */
@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_deploy_template")
@EqualsAndHashCode(callSuper = true, exclude = "commands")
@ToString(exclude = "commands")
public class DeployTemplate extends BaseEntity {
    private static final long serialVersionUID = 6046513934412617095L;
    /**
     * Required, and at most 64 characters in the column.
     */
    @Column(length = 64, nullable = false)
    private String name;
    @ManyToOne
    @JoinColumn
    private Machine machine;
    /**
     * In JSON output each command omits its template back-reference, which avoids a cycle;
     * allowSetters still lets incoming JSON set that reference.
     */
    @JsonIgnoreProperties(value = "template", allowSetters = true)
    @OneToMany(mappedBy = "template", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DeployCommand> commands = new ArrayList<>();

    /**
     * Same contract as Module.setModuleStages: keep the instance, relink children, null sets the
     * field to null.
     */
    public DeployTemplate setCommands(List<DeployCommand> commands) {
        // The list is refilled rather than replaced because orphan removal is tracked on the
        // managed collection instance. Relinking each command sets the owning side that the
        // mappedBy mapping reads.
        Optional.ofNullable(commands).map(c -> {
            if (this.commands == null) {
                this.commands = new ArrayList<>();
            }
            this.commands.clear();
            this.commands.addAll(c);
            this.commands.forEach(item -> item.setTemplate(this));
            return c;
        }).orElseGet(() -> {
            this.commands = null;
            return null;
        });
        return this;
    }
}

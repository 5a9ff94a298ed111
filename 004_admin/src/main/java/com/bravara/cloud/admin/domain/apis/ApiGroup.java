/*
 * JPA entity for an API group: a unique, non-blank name of up to 64 characters, a QPS threshold
 * that starts at 0, and its per-stage settings. The stages live in a one-to-many collection whose
 * foreign key belongs to GroupStage.group, and every operation on the group cascades to them. The
 * chained setter sets each stage's group before storing the list.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * API分组: 名称唯一, 每个环境(Stage)一组环境变量
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "gw_group")
@DynamicUpdate
public class ApiGroup extends BaseEntity {
    private static final long serialVersionUID = -1520447296384409911L;

    @NotBlank(message = "名称不能为空")
    @Column(length = 64, nullable = false, unique = true)
    private String name;

    /**
     * 分组QPS阈值
     */
    @Column
    private Long qps = 0L;

    /**
     * When serialized, each stage leaves out its group so the JSON doesn't loop back, but a group
     * sent in input is still accepted.
     */
    @JsonIgnoreProperties(value = "group", allowSetters = true)
    @OneToMany(mappedBy = "group", cascade = CascadeType.ALL)
    private List<GroupStage> groupStages = new ArrayList<>();

    /**
     * Each stage gets this group as its owner, so its join column is written.
     */
    public ApiGroup setGroupStages(List<GroupStage> groupStages) {
        Optional.ofNullable(groupStages).ifPresent(stages -> stages.forEach(stage -> stage.setGroup(this)));
        // A null list is stored as given; only the back-references are skipped.
        this.groupStages = groupStages;
        return this;
    }
}

/*
 * Maps a row of sy_res_column: a column that belongs to one Resource through res_id and carries a
 * code, a name and a location. It also holds the RoleResourceColumn grants that point back to it
 * through their column field. Each side's JSON annotation leaves out its back-reference, so
 * serializing a column does not recurse through resource.columns or rrc.column.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.IdEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@DynamicUpdate
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
@Table(name = "sy_res_column")
public class ResourceColumn extends IdEntity {
    /**
     * Lazy, so the owning resource is read only when this field is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "res_id")
    @JsonIgnoreProperties(value = "columns", allowSetters = true)
    private Resource resource;

    @NotNull
    @Column
    private String code;

    @NotNull
    @Column
    private String name;

    @Column
    private Integer location;

    /**
     * Fetched with the column by a separate select, batched across up to 30 columns. Removing the
     * column or dropping a grant from the list deletes the affected grant rows.
     */
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @OneToMany(mappedBy = "column", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true)
    @JsonIgnoreProperties(value = "column", allowSetters = true)
    private List<RoleResourceColumn> rrcs = new ArrayList<>();

    @Builder
    public ResourceColumn(String id, Resource resource, String code, String name, Integer location,
                          List<RoleResourceColumn> rrcs) {
        super(id);
        this.resource = resource;
        this.code = code;
        this.name = name;
        this.location = location;
        this.rrcs = rrcs;
    }
}

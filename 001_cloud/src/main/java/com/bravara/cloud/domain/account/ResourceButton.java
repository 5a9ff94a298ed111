/*
 * Maps a row of sy_res_btn: a button that belongs to one Resource through res_id and carries a
 * code, a name and a location. It also holds the RoleResourceButton rows that point back to it
 * through their button field. Each side's JSON annotation leaves out its back-reference, so
 * serializing a button does not loop back through resource.buttons or rrb.button.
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
@Table(name = "sy_res_btn")
public class ResourceButton extends IdEntity {
    /**
     * Lazy, so the resource row is read only when this field is first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "res_id")
    @JsonIgnoreProperties(value = "buttons", allowSetters = true)
    private Resource resource;

    @Column
    private String code;

    @Column
    private String name;

    @Column
    private Integer location;

    /**
     * Loaded with the button by a separate select, batched for up to 30 buttons per query.
     * Deleting the button deletes these grants, and a grant removed from the list is deleted as
     * well.
     */
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 30)
    @OneToMany(mappedBy = "button", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true)
    @JsonIgnoreProperties(value = "button", allowSetters = true)
    private List<RoleResourceButton> rrbs = new ArrayList<>();

    @Builder
    public ResourceButton(String id, Resource resource, String code, String name, Integer location,
                          List<RoleResourceButton> rrbs) {
        // The id goes to the IdEntity constructor. Lists passed to the builder are stored as
        // given, so a missing rrbs argument leaves the field null.
        super(id);
        this.resource = resource;
        this.code = code;
        this.name = name;
        this.location = location;
        this.rrbs = rrbs;
    }
}

/*
 * JPA entity for a named circuit-breaker setting in gw_hystrix, built on the fields of
 * BaseHystrix. APIs refer to it through their own hystrix field, and it lists them in apis. It
 * also exposes the inherited baseApis with the same JSON filter. Hibernate writes only changed
 * columns on update, and isNew tells an unsaved setting from a stored one by its generated id.
 */
package com.bravara.cloud.admin.domain.apis;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;
import org.springframework.util.StringUtils;

/**
 * 熔断配置: 名称唯一, 被API引用时不可删除
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "gw_hystrix")
@DynamicUpdate
public class Hystrix extends BaseHystrix {
    private static final long serialVersionUID = 6024420452218040651L;

    /**
     * A UUID string from Hibernate's uuid2 generator, assigned at the first save; before that it
     * is empty and isNew returns true.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    @Column(length = 64)
    private String id;

    /**
     * The unique constraint also applies in the database, so a duplicate name fails on insert even
     * without the validator.
     */
    @NotBlank(message = "名称不能为空")
    @Column(length = 64, nullable = false, unique = true)
    private String name;

    /**
     * Inverse side of the link, with the column owned by the Api entity's hystrix field. In JSON
     * output each API drops its hystrix and baseHystrix so the setting is not written again inside
     * itself; allowSetters still lets incoming JSON fill them.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = {"hystrix", "baseHystrix"}, allowSetters = true)
    @OneToMany(mappedBy = "hystrix")
    private List<Api> apis = new ArrayList<>();

    /**
     * The APIs sent with the setting hold it as their baseHystrix once routes are republished.
     */
    @Override
    @JsonIgnoreProperties(value = {"hystrix", "baseHystrix"}, allowSetters = true)
    public List<BaseApi> getBaseApis() {
        // Delegates unchanged. The override only carries the annotation, so Jackson applies the
        // same filter to the inherited list.
        return super.getBaseApis();
    }

    @JsonIgnore
    public boolean isNew() {
        // Spring's isEmpty is true for null and for "", so an entity counts as new until its id is
        // generated; @JsonIgnore keeps this flag out of JSON.
        return StringUtils.isEmpty(id);
    }
}

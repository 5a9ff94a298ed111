/*
 * JPA entity for one API definition at one publish stage, mapped to the api table and readable
 * through the BaseApi getters that the gateway filters use. Routes sit in their own table, load
 * eagerly in url order and follow the Api on save and delete. The static reverse function turns
 * any BaseApi into a saveable Api, rebuilding its routes, strategy and hystrix as this module's
 * entity classes.
 */
package com.bravara.cloud.gateway.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.converters.KeyValuePersistenceConverters;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.springframework.util.StringUtils;

/**
 * Chained setters return this, which reverse relies on when it calls setApi and then
 * getRouteParams on the same route. Dynamic update makes Hibernate write only the columns that
 * changed.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "api")
@DynamicUpdate
public class Api extends BaseApi {
    private static final long serialVersionUID = 1525332037348666164L;
    @Column(length = 64, nullable = false)
    private String sn;                          // 接口标识
    @Column(length = 64)
    private String groupId;                     // 组标识
    /**
     * Zero both as the field value for new objects and as the column default for rows inserted
     * without it.
     */
    @Column
    @ColumnDefault("'0'")
    private Long groupQps = 0L;                 // 组QPS阈值
    @Convert(converter = KeyValuePersistenceConverters.class)
    @Column(length = 1024)
    private List<KeyValue> params = new ArrayList<>();   // 扩展参数
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private Stage stage;                        // 发布环境
    @ManyToOne
    @JoinColumn
    private Strategy strategy;                  // 流量控制
    @Column
    private String owner;                       // 负责人
    /**
     * The hystrix's apis and baseApis properties are left out when this entity is written as JSON;
     * allowSetters still lets JSON input set them.
     */
    @JsonIgnoreProperties(value = {"apis", "baseApis"}, allowSetters = true)
    @ManyToOne
    @JoinColumn
    private Hystrix hystrix;                    // 熔断策略
    /**
     * Subselect fetching loads the routes of every Api read by one query in a single extra select;
     * with orphan removal, a route dropped from this list is deleted when the Api is saved.
     */
    @Fetch(value = FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "api", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("url asc")
    private List<ApiRoute> apiRoutes = new ArrayList<>();   // 路由

    /**
     * The stored routes, strategy and hystrix are what the filters read through the BaseApi getters.
     */
    @Override
    public List<BaseApiRoute> getBaseApiRoutes() {
        // A new list is needed because List<ApiRoute> is not a List<BaseApiRoute> in Java
        // generics; it also keeps callers from changing the mapped collection.
        return new ArrayList<>(apiRoutes);
    }

    @Override
    public BaseStrategy getBaseStrategy() {
        return strategy;
    }

    @Override
    public BaseHystrix getBaseHystrix() {
        return hystrix;
    }

    /**
     * 基础API转换
     */
    public static Function<BaseApi, Api> reverse = baseApi -> Optional.ofNullable(BeanConvertKit.convert(baseApi, Api.class)).map(api -> {
        // Each base route is converted without its id (the routes belong to this stage's row),
        // failed (null) conversions are dropped, and the back-reference is set, because
        // ApiRoute.api owns the join. Route, request and response
        // parameters with an empty name are removed. If the API itself does not convert, an empty
        // Api is returned instead of null.
        api.setApiRoutes(baseApi.getBaseApiRoutes().stream().map(apiRoute -> BeanConvertKit.convert(apiRoute, ApiRoute.class, "id"))
                .filter(Objects::nonNull)
                .peek(apiRoute -> apiRoute.setApi(api).getRouteParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName())))
                .collect(Collectors.toList()));
        api.getRequestParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName()));
        api.getResponseParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName()));
        // Strategy and hystrix are converted to this module's entity types because the many-to-one
        // fields accept only those.
        api.setStrategy(BeanConvertKit.convert(baseApi.getBaseStrategy(), Strategy.class));
        api.setHystrix(BeanConvertKit.convert(baseApi.getBaseHystrix(), Hystrix.class));
        return api;
    }).orElse(new Api());

}

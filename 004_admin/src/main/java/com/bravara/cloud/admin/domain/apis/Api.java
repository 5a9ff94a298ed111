/*
 * JPA entity for gw_api that holds an API definition together with its group, stage, hystrix,
 * routes, strategies and tags, plus static functions that convert it to and from BaseApi. Tags are
 * stored through ApiTag join rows: getTags and setTags read and rebuild apiTags, while the
 * transient tags field is not persisted. copy builds a child Api whose parentId is the source id.
 * reverse rebuilds an Api from a BaseApi. translate resolves one stage's path, params, flow-limit
 * strategy and hystrix, then strips the relations before returning the same object.
 */
package com.bravara.cloud.admin.domain.apis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.helpers.DictCacheHelper;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.bravara.cloud.security.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.collections.CollectionUtils;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Formula;
import org.hibernate.validator.constraints.Length;
import org.springframework.util.StringUtils;

/**
 * 接口Entity
 */
@Data
@ToString
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "gw_api")
@DynamicUpdate
public class Api extends BaseApi {
    private static final long serialVersionUID = 1525332037348666164L;

    /**
     * The value -1, set both in Java and as the column default, marks an Api with no parent. copy
     * sets this field to the source id, and the stage formulas count rows whose parent_id equals
     * this id.
     */
    @Column(length = 64)
    @ColumnDefault("'-1'")
    private String parentId = "-1";

    @ManyToOne
    @JoinColumn
    private ApiGroup group = new ApiGroup();

    @Length(max = 3000, message = "Body内容描述不能超过3000个字符")
    @Column(length = 3000)
    private String bodyDescription;

    @Length(max = 3000, message = "成功返回结果示例不能超过3000个字符")
    @Column(length = 3000)
    private String resultSample;

    @Length(max = 3000, message = "失败返回结果示例不能超过3000个字符")
    @Column(length = 3000)
    private String failResultSample;

    /**
     * Deleting the Api cascades to its stage row. The back-reference api is left out when
     * serializing but still accepted on input.
     */
    @JsonIgnoreProperties(value = {"api"}, allowSetters = true)
    @OneToOne(mappedBy = "api", cascade = CascadeType.REMOVE)
    private ApiStage apiStage;

    @JsonIgnoreProperties(value = {"apis", "baseApis"}, allowSetters = true)
    @ManyToOne
    @JoinColumn
    private Hystrix hystrix;

    /**
     * Loaded eagerly by subselect and cascaded fully, so routes are saved and deleted together
     * with the Api and come back ordered by url.
     */
    @JsonIgnoreProperties(value = {"api"}, allowSetters = true)
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "api", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @OrderBy("url asc")
    private List<ApiRoute> apiRoutes = new ArrayList<>();

    @JsonIgnoreProperties(value = {"api"}, allowSetters = true)
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "api", cascade = CascadeType.REMOVE)
    private List<ApiStrategy> apiStrategies = new ArrayList<>();

    /**
     * With orphanRemoval, ApiTag rows dropped from this list are deleted, which lets setTags
     * replace tags by clearing the list.
     */
    @JsonIgnore
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "api", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ApiTag> apiTags = new ArrayList<>();

    /**
     * Each of the three formulas counts child Apis whose parent_id equals this id and whose stage
     * row is enabled and in the named stage. Children without a stage row fail the s.enabled
     * filter, so they are not counted.
     */
    @Formula("(select count(*) from gw_api a left join gw_api_stage s on a.id=s.api_id where a.parent_id=id and s.enabled=1 and s.stage='TEST')")
    private long testStage;

    @Formula("(select count(*) from gw_api a left join gw_api_stage s on a.id=s.api_id where a.parent_id=id and s.enabled=1 and s.stage='PRE')")
    private long preStage;

    @Formula("(select count(*) from gw_api a left join gw_api_stage s on a.id=s.api_id where a.parent_id=id and s.enabled=1 and s.stage='RELEASE')")
    private long releaseStage;

    @Transient
    private List<Tag> tags = new ArrayList<>();

    /**
     * Built from apiTags rather than the tags field, so it shows the persisted join rows. A null
     * apiTags gives an empty list.
     */
    public List<Tag> getTags() {
        return Optional.ofNullable(this.apiTags)
                .map(tags -> tags.stream().map(ApiTag::getTag).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    public Api setTags(List<Tag> tags) {
        // Clearing first makes this a replace, not an append. A null argument leaves no tags, and
        // apiTags itself must not be null here.
        this.apiTags.clear();
        Optional.ofNullable(tags)
                .ifPresent(_tags -> this.apiTags.addAll(_tags.stream().map(tag -> new ApiTag().setApi(this).setTag(tag))
                        .collect(Collectors.toList())));
        return this;
    }

    /**
     * Looks up the display label for contentType in the dictionary cache under the contentType
     * key.
     */
    public String getContentTypeV() {
        return DictCacheHelper.getPropertyLabel("contentType", this.contentType);
    }

    /**
     * Only paths containing # are filled in, using the group's params for the given stage; any
     * other path is returned unchanged.
     */
    public static BiFunction<Api, Stage, String> convertFullPath = (api, stage) -> api.getPath().contains("#") ?
            HttpKit.combineEnvTemplate(api.getPath(), Api.convertEnvParams.apply(api.getGroup().getGroupStages(), stage)) : api.getPath();

    /**
     * Collects params from every group stage that matches the stage and has a non-empty param
     * list, in stream order. Several matches contribute all of their params, and no match gives an
     * empty list.
     */
    public static BiFunction<List<GroupStage>, Stage, List<KeyValue>> convertEnvParams = (groupStages, stage) -> {
        List<KeyValue> envParamList = new ArrayList<>();
        groupStages.stream().filter(groupStage -> CollectionUtils.isNotEmpty(groupStage.getParams()))
                .filter(groupStage -> stage.equals(groupStage.getStage()))
                .forEach(groupStage -> envParamList.addAll(groupStage.getParams()));
        return envParamList;
    };

    /**
     * Clones the Api without id, apiStage, apiStrategies, apiTags or tags, sets parentId to the
     * source id, and clones the routes without ids, each pointing at the clone. If route
     * conversion yields null, the clone gets null routes; if the Api conversion yields null, a
     * ServiceException is thrown.
     */
    public static Function<Api, Api> copy = api ->
            Optional.ofNullable(BeanConvertKit.convert(api, Api.class, "id", "apiStage", "apiStrategies", "apiTags", "tags"))
                    .map(clone -> clone.setParentId(api.getId())
                            .setApiRoutes(Optional.ofNullable(BeanConvertKit.convert(api.getApiRoutes(), ApiRoute.class, "id"))
                                    .map(routes -> routes.stream().map(route -> route.setApi(clone)).collect(Collectors.toList())).orElse(null)))
                    .orElseThrow(() -> new ServiceException("Api can't be null"));

    /**
     * Each base route is converted to ApiRoute, routes that convert to null are dropped, and peek
     * links every kept route back to the new Api before collection.
     */
    public static Function<BaseApi, Api> reverse = baseApi ->
            Optional.ofNullable(BeanConvertKit.convert(baseApi, Api.class))
                    .map(api -> api.setApiRoutes(baseApi.getBaseApiRoutes().stream()
                            .map(apiRoute -> (ApiRoute) BeanConvertKit.convert(apiRoute, ApiRoute.class))
                            .filter(Objects::nonNull)
                            .peek(apiRoute -> apiRoute.setApi(api))
                            .collect(Collectors.toList())))
                    .orElseThrow(() -> new ServiceException("Api can't be null"));

    /**
     * Mutates and returns the same Api instance. Only the first group stage matching the given
     * stage sets path and params; if none matches, path and params stay as they were.
     */
    public static BiFunction<Api, Stage, BaseApi> translate = (api, stage) -> {
        ApiGroup group = api.getGroup();
        group.getGroupStages().stream().filter(groupStage -> stage.equals(groupStage.getStage())).findFirst()
                .ifPresent(groupStage -> {
                    api.setPath(Api.convertFullPath.apply(api, groupStage.getStage()));  // API完整路径
                    api.setParams(groupStage.getParams());
                });
        // createdBy copies owner, which was just set to the current username, so the owner setter
        // has to run first.
        api.setGroupId(group.getId())
                .setGroupQps(group.getQps())
                .setStage(stage)
                .setOwner(SecurityUtils.getUsername())
                .setCreatedBy(api.getOwner());
        // Routes are copied without ids into BaseApiRoute before the apiRoutes field is set to
        // null at the end. After that, the first API_FLOW_LIMIT strategy for this stage, if there
        // is one, becomes the base strategy, and the hystrix becomes the base hystrix.
        api.setBaseApiRoutes(api.getApiRoutes().stream()
                .map(apiRoute -> (BaseApiRoute) BeanConvertKit.convert(apiRoute, BaseApiRoute.class, "id"))
                .collect(Collectors.toList()));
        // 流控
        api.getApiStrategies().stream()
                .filter(apiStrategy -> "API_FLOW_LIMIT".equals(apiStrategy.getStrategy().getStrategyType()))
                .filter(apiStrategy -> stage.equals(apiStrategy.getStage()))
                .findFirst().map(ApiStrategy::getStrategy).ifPresent(api::setBaseStrategy);
        // 熔断
        api.setBaseHystrix(api.getHystrix());
        // SN defaults to the parent id
        if (StringUtils.isEmpty(api.getSn())) {
            // An empty sn falls back to parentId. For example, a copy of Api X gets X's id, while
            // an Api without a parent gets -1.
            api.setSn(api.getParentId());
        }
        // The returned object keeps only a bare ApiGroup carrying the group id. Routes, stage,
        // hystrix and strategies are set to null, so the result no longer holds those relations.
        return api.setGroup((ApiGroup) new ApiGroup().setId(group.getId()))
                .setApiRoutes(null).setApiStage(null).setHystrix(null).setApiStrategies(null);
    };
}

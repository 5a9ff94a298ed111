/*
 * Manages API definitions and the stage copies that hang under them. Top-level definitions carry
 * parentId "-1", and copies name their parent in parentId and carry an ApiStage. save cleans the
 * child collections and keeps method plus path unique among top-level definitions.
 * publishAllByPage rebuilds the per-stage route hash from every enabled copy. findPageByIds pages
 * over enabled copies with hand-built SQL, sharing one WHERE clause between the row query and the
 * count query. Writes are marked @RedisCacheEvict, which pairs with the @RedisCacheable page
 * query.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.admin.domain.apis.ApiStage;
import com.bravara.cloud.admin.domain.apis.ApiStrategy;
import com.bravara.cloud.admin.domain.apis.ApiTag;
import com.bravara.cloud.admin.domain.apis.Tag;
import com.bravara.cloud.admin.dto.api.ApiPageDTO;
import com.bravara.cloud.admin.repository.apis.ApiRepository;
import com.bravara.cloud.admin.repository.apis.ApiStrategyRepository;
import com.bravara.cloud.admin.repository.apis.TagRepository;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jdbc.JdbcTemplateKit;
import com.bravara.cloud.data.jdbc.model.Records;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * API定义
 */
@Service
public class ApiService extends BaseService<Api, String> implements IApi {
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private ApiRepository repository;
    @Resource
    private TagRepository tagRepository;
    @Resource
    private ApiStrategyRepository apiStrategyRepository;
    @Resource
    private RedisHashCache<BaseApi> apiCache;

    /**
     * 保存
     */
    @Override
    @RedisCacheEvict
    @Transactional(rollbackFor = Exception.class)
    public Api save(Api api) {
        // Only top-level definitions on the same path are compared. With a null httpMethod the
        // method is left out of the condition, so any definition on that path conflicts, and the
        // message shows it as [ANY].
        Condition condition = Condition.build().eq("parentId", "-1").eq("path", api.getPath());
        if (Objects.nonNull(api.getHttpMethod())) {
            condition.eq("httpMethod", api.getHttpMethod());
        }
        checkRepeat(api.getId(), condition, "[" + (Objects.nonNull(api.getHttpMethod()) ? api.getHttpMethod() : "ANY") + "]" + "请求" + "Path" + "\"" + api.getPath() + "\"" + "已存在");
        // Parameters and routes with a blank name or URL are removed before saving, so blank rows
        // are never stored.
        api.getRequestParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName()));
        api.getResponseParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName()));
        api.getApiRoutes().removeIf(apiRoute -> StringUtils.isEmpty(apiRoute.getUrl()));
        api.getApiRoutes().forEach(apiRoute -> {
            // Sets each route's back-reference to this api before the save, so the persisted route
            // points at its owner.
            apiRoute.setApi(api);
            apiRoute.getRouteParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getName()));
        });

        // 添加新标签
        api.getApiTags().stream().filter(ApiTag::isNew).forEach(apiTag -> {
            // Only tags on new ApiTag entries are saved here, and they are saved ahead of the api
            // itself.
            Tag tag = tagRepository.save(apiTag.getTag());
        });

        return repository.save(api);
    }

    /**
     * 修改单个字段
     */
    @Override
    @RedisCacheEvict
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(String id, String property, Object value) {
        super.updateByProperty(id, property, value);
    }

    /**
     * 更新鉴权信息
     */
    @Override
    @RedisCacheEvict
    @Transactional(rollbackFor = Exception.class)
    public void updateAuthorized(boolean authorized, Set<String> ids) {
        // An empty id set skips the bulk update entirely, so no in-clause with no values is ever
        // issued.
        if (ids.size() > 0) {
            execute("update Api a set a.authorized=?1 where a.id in (?2)", authorized, ids);
        }
    }

    /**
     * 批量发布
     */
    @Override
    public boolean publishAllByPage() {
        // All strategies are loaded once and matched in memory, because they are bound to
        // top-level definitions while the cached routes come from their copies.
        List<ApiStrategy> apiStrategies = apiStrategyRepository.findAll();

        // 发布到缓存,不发送MQ
        findAll(Condition.build().isNotNull("apiStage").isTrue("apiStage.enabled")).forEach(api -> {
            // A copy receives every strategy whose api id equals the copy's parentId.
            api.setApiStrategies(apiStrategies.stream()
                    .filter(apiStrategy -> apiStrategy.getApi().getId().equals(api.getParentId()))
                    .collect(Collectors.toList()));
            Stage stage = api.getApiStage().getStage();
            BaseApi baseApi = Api.translate.apply(api, stage);
            // The field key is the translated sn inside the hash for the stage name, the same hash
            // naming ApiRouteRefresh uses. No messages are sent, and the method returns true in
            // every case.
            apiCache.put("bravara:api:routes:" + stage.name(), baseApi.getSn(), baseApi);
        });
        return true;
    }

    /**
     * 分页查询
     */
    @Override
    @RedisCacheable(clz = Page.class)
    public Page<Api> findByPage(Condition condition, Page<Api> page) {
        // Overridden only to attach @RedisCacheable with Page as the cached type.
        return super.findByPage(condition, page);
    }

    /**
     * 分页查询
     */
    @Override
    public Page<Api> findPageByIds(ApiPageDTO<Api> page) {
        // A null api skips every filter tied to it, leaving only the enabled-copy condition, the
        // selected ids and the ordering.
        Api api = page.getApi();
        JdbcTemplateKit jdbc = new JdbcTemplateKit(jdbcTemplate);
        // 查询条件的绑定参数
        List<Object> params = new ArrayList<>();
        // The joins and filters built here are shared by the row query and the count query. params
        // must therefore hold exactly one value per ? in where, in the same order.
        StringBuilder where = new StringBuilder(" left join gw_group g on a.group_id=g.id");
        where.append(" left join gw_api_stage s on a.id=s.api_id");
        where.append(" left join gw_api pa ON a.parent_id = pa.id");
        // The strategy join goes through the parent on a matching stage. The same condition guards
        // this join and the st.strategy_id filter below, because that filter refers to the st
        // alias.
        if (Objects.nonNull(api) && CollectionUtils.isNotEmpty(api.getApiStrategies())) {
            where.append(" left join gw_api_strategy st on pa.id=st.api_id and st.stage=s.stage");
        }
        where.append(" where s.enabled=true and a.parent_id!='-1'");
        if (Objects.nonNull(api) && CollectionUtils.isNotEmpty(api.getApiStrategies())) {
            where.append(" and st.strategy_id=?");
            // Only the first strategy in the list serves as a filter.
            params.add(api.getApiStrategies().get(0).getStrategy().getId());
        }
        // Selected ids are parent ids, and each one gets its own placeholder. For example, three
        // ids produce "?,?,?".
        if (CollectionUtils.isNotEmpty(page.getSelectedApis())) {
            where.append(" and a.parent_id in (").append(placeholders(page.getSelectedApis())).append(")");
            params.addAll(page.getSelectedApis());
        }
        if (Objects.nonNull(api)) {
            if (StringUtils.hasText(api.getPath())) {
                where.append(" and (a.name like ?")
                        .append(" or a.path like ?)");
                // The same %text% pattern is bound twice, once for name and once for path, so a
                // substring match on either field is enough.
                params.add("%" + api.getPath() + "%");
                params.add("%" + api.getPath() + "%");
            }
            if (Objects.nonNull(api.getGroup()) && StringUtils.hasText(api.getGroup().getId())) {
                where.append(" and a.group_id=?");
                params.add(api.getGroup().getId());
            }

            if (Objects.nonNull(api.getApiStage())) {
                where.append(" and s.stage='").append(api.getApiStage().getStage()).append("'");
            }
        }

        StringBuilder sql = new StringBuilder("select a.id, a.parent_id, a.name, a.path, a.authorized, g.name as groupName, s.stage from gw_api a").append(where).append(" order by");
        // listParams copies params so that the ordering and limit values stay out of the count
        // query, which reuses where with params alone.
        List<Object> listParams = new ArrayList<>(params);
        if (CollectionUtils.isNotEmpty(page.getOrderApis())) {
            // Rows whose parent id is in orderApis sort first, because the in-test is true for
            // them and desc puts true ahead. The chosen field then orders within each part.
            sql.append(" a.parent_id in (").append(placeholders(page.getOrderApis())).append(") desc,");
            listParams.addAll(page.getOrderApis());
        }
        String orderField = String.valueOf(page.getOrderField());
        // The order field is spliced into the SQL, so it must be a plain identifier. Any direction
        // other than "desc" (ignoring case and surrounding spaces) sorts ascending.
        Assert.isTrue(orderField.matches("[A-Za-z_][A-Za-z0-9_]*"), "排序字段\"" + orderField + "\"无效");
        String orderDirection = "desc".equalsIgnoreCase(String.valueOf(page.getOrderDirection()).trim()) ? "desc" : "asc";
        sql.append(" a.").append(orderField).append(" ").append(orderDirection).append(" limit ?, ?");
        // Offset for a 1-based page number: page 3 with size 20 gives offset 40 and limit 20.
        listParams.add((page.getPageNumber() - 1) * page.getPageSize());
        listParams.add(page.getPageSize());
        Records records = jdbc.list(sql.toString(), listParams.toArray());

        // Each row becomes a detached Api holding only the selected columns. The stage text must
        // match a Stage constant, or Stage.valueOf throws IllegalArgumentException.
        page.setContent(records.stream()
                .map(record -> {
                    Api _api = (Api) new Api()
                            .setParentId(record.getString("parent_id"))
                            .setName(record.getString("name"))
                            .setPath(record.getString("path"))
                            .setAuthorized(record.getBoolean("authorized"));
                    _api.setGroup(new ApiGroup()
                                    .setName(record.getString("groupName")))
                            .setApiStage(new ApiStage()
                                    .setStage(Stage.valueOf(record.getString("stage"))))
                            .setId(record.getString("id"));
                    return _api;
                })
                .collect(Collectors.toList()));

        // Counts with the same joins and filters but without ordering or limit, so totalElements
        // covers every matching copy.
        sql = new StringBuilder("select count(a.id) as totalElements from gw_api a").append(where);
        return page.setTotalElements(jdbc.get(sql.toString(), params.toArray()).getLong("totalElements")).get();
    }

    private static String placeholders(Collection<?> values) {
        // Builds n comma-separated question marks. An empty collection gives an empty string,
        // which is why both callers check for emptiness first.
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    /**
     * 删除(含子节点)
     */
    @Override
    @RedisCacheEvict
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Copies whose parentId is this id are deleted one by one before the definition itself, so
        // no copy is left pointing at a removed parent.
        findAll(Condition.build().eq("parentId", id))
                .forEach(api -> repository.delete(api));
        repository.deleteById(id);
    }
}

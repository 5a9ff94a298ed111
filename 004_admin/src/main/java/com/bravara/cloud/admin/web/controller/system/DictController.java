/*
 * Serves data dictionaries and their items over REST. Lookups by identifier (sn) go to
 * DictCacheHelper, while lookups by id, the tree and all writes go to the dictionary and item
 * services; the /sync endpoint reloads that cache. Each write passes a formatted message to
 * LogUitls.putArgs for the @Log annotation on the same method. Writing a dictionary and writing
 * its items are separate calls: save handles the dictionary, saveItems its item list, and
 * updateStatus one item's enabled flag.
 */
package com.bravara.cloud.admin.web.controller.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.service.system.IDict;
import com.bravara.cloud.admin.service.system.IDictItem;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.DictCacheHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/system/dict")
@AutoApi(value = "系统管理")
public class DictController {
    @Resource
    private IDict dictService;
    @Resource
    private IDictItem dictItemService;

    @GetMapping("/{sn}")
    @ApiDoc(name = "获取字典项List集合", description = "根据字典标识获取字典项列表", params = @Param(name = "sn", position = ParamPosition.PATH, description = "字典标识"))
    public List<DictItem> getList(@PathVariable String sn) {
        // Served from DictCacheHelper, not the database; the cache is reloaded through the /sync
        // endpoint.
        return DictCacheHelper.getDictItem(sn);
    }

    @GetMapping("/{sn}/map")
    @ApiDoc(name = "获取字典项Map集合", description = "根据字典标识获取字典项Map, Key: k, Value: v", params = @Param(name = "sn", position = ParamPosition.PATH, description = "字典标识"))
    public Map<String, String> getMap(@PathVariable String sn) {
        // Same cache lookup as getList, but shaped as a map from each item's k to its v.
        return DictCacheHelper.getMap(sn);
    }

    @GetMapping("/{id}/item")
    @ApiDoc(name = "获取字典", description = "根据字典ID获取字典项数据", params = @Param(name = "id", position = ParamPosition.PATH, description = "字典ID"))
    public Dict getItem(@PathVariable String id) {
        // Initialize lazy collections before the entities are serialized
        dictService.setLazyInitializer(entity -> Hibernate.initialize(entity.getItems()));
        // Item relations are initialized as well, so each returned item carries its relations.
        dictItemService.setLazyInitializer(entity -> Hibernate.initialize(entity.getRelations()));

        // The items from findById are replaced by a separate query on dict.id ordered by location,
        // so the response lists the items in location order. setItems returns the Dict itself,
        // which is what gets returned.
        return dictService.findById(id).setItems(
                dictItemService.findAll(
                        Condition.build().eq("dict.id", id),
                        new OrderSort().setOrderField("location")));
    }

    @GetMapping
    @HasAuthorize("SYS_DICT:btnView")
    @ApiDoc(name = "获取字典树", description = "根据字典标识获取字典树结构集合", params = @Param(name = "sn", description = "字典标识"))
    public List<Dict> tree(String sn) {
        // The base condition is built from the current request's parameters, so callers can filter
        // the tree with query parameters.
        Condition condition = Condition.build(WebContext.getRequest());
        if (StringUtils.hasText(sn)) {
            Dict dict = dictService.findOne(Condition.build().eq("sn", sn));
            // If sn matches no dictionary, this filter is skipped and the tree covers every
            // dictionary that matches the request condition.
            if (Objects.nonNull(dict)) condition.slike("code", dict.getCode());
        }
        // The list is sorted by code before Dict.tree assembles it into nested nodes.
        return Dict.tree(dictService.findAll(condition, new OrderSort().setOrderField("code")));
    }

    @PostMapping
    @HasAuthorize(value = {"SYS_DICT:btnAdd", "SYS_DICT:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @ApiDoc(name = "保存字典", body = true, params = @Param(name = "dict", required = true))
    @Log(name = "数据字典")
    public JsonNode save(@Validated @RequestBody Dict dict) {
        // isNew picks insert or update; an existing dictionary is updated by its own id.
        if (dict.isNew()) dictService.save(dict);
        else {
            // Items are cleared before the update because item lists are written through
            // saveItems. As a result, the dict returned in the response carries no items.
            dict.setItems(null);
            dictService.update(dict.getId(), dict);
        }
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存数据字典：[Id:%s,Name:%s]", dict.getId(), dict.getName())));
        return WebResult.success().putPOJO("dict", dict);
    }

    @PutMapping("/{id}")
    @HasAuthorize(value = {"SYS_DICT:btnAdd", "SYS_DICT:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @ApiDoc(name = "保存字典项", body = true, params = {
            @Param(name = "id", description = "字典ID", position = ParamPosition.PATH),
            @Param(name = "dictItems", description = "字典项JSON字符串", required = true)
    })
    @Log(name = "数据字典")
    public JsonNode saveItems(@PathVariable String id, @Validated @RequestBody List<DictItem> dictItems) {
        // The whole item list is passed with the dictionary id in a single call; how existing
        // items are matched is left to the service.
        dictService.saveItems(id, dictItems);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存数据字典项：[字典Id:%s]", id)));
        return WebResult.success();
    }

    @PutMapping("/{id}/{status}")
    @HasAuthorize(value = {"SYS_DICT:btnAdd", "SYS_DICT:btnEdit"}, logical = Logical.OR)
    @ApiDoc(name = "修改字典项状态", body = true, params = {
            @Param(name = "id", description = "字典项ID", position = ParamPosition.PATH),
            @Param(name = "status", description = "字典项状态", type = ParamType.Boolean, position = ParamPosition.PATH)
    })
    @Log(name = "数据字典")
    public JsonNode updateStatus(@PathVariable String id, @PathVariable Boolean status) {
        // Here id is a dictionary item's id, not a dictionary's id, and only its enabled property
        // is set.
        dictItemService.updateByProperty(id, "enabled", status);
        // The log prefix depends on status: true selects the enable wording and false the disable
        // wording.
        LogUitls.putArgs(LogMessageObject.Info(String.format("%s数据字典项：[字典项Id:%s]", status ? "启用" : "停用", id)));
        return WebResult.success();
    }

    @DeleteMapping("/{id}")
    @HasAuthorize("SYS_DICT:btnRemove")
    @ApiDoc(name = "删除字典", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "数据字典")
    public JsonNode delete(@PathVariable String id) {
        dictService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除数据字典：[Id:%s]", id)));
        return WebResult.success();
    }

    @RequestMapping("/sync")
    @ApiDoc(name = "同步字典缓存")
    public JsonNode sync() {
        // The boolean result of sync is mapped to a success or error body. With no method given on
        // @RequestMapping, any HTTP method reaches this handler.
        return DictCacheHelper.sync() ? WebResult.success() : WebResult.error("同步失败!");
    }
}

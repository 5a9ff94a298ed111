/*
 * Serves the dictionary tree for cascading selects. It loads one cached dictionary by sn, or all
 * of them, and works on copies. When showItems is true it turns each dictionary's items into child
 * nodes and prunes branches that end up empty. A non-admin caller who passes parentSn and
 * parentValue sees only the items whose ids are stored in that parent item's relations for the
 * requested sn. filterDict and filterDictItem recurse into each other depth-first, while filter
 * and itemsToDicts act on one dictionary's items.
 */
package com.bravara.cloud.admin.web.controller.common;

import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.tree.TreeNodeDTO;
import com.bravara.cloud.helpers.DictCacheHelper;
import com.bravara.cloud.kit.ObjectKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.SecurityUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("系统管理")
@RestController
@RequestMapping("/api/v1/common/dict")
public class SelectDictController {
    @ApiDoc(name = "获取字典树", description = "根据字典标识sn获取全部子集字典（sn为空时获取全部字典）",
            params = {
                    @Param(name = "sn", description = "上级字典标识"),
                    @Param(name = "parentSn", description = "源字典标识"),
                    @Param(name = "parentValue", description = "源字典项值"),
                    @Param(name = "showItems", type = ParamType.Boolean, description = "是否显示字典项", defaultValue = "true")
            })
    @RequestMapping("/cascader")
    public Object cascader(String sn,
                           String parentSn,
                           String parentValue,
                           @RequestParam(defaultValue = "true") Boolean showItems) {
        // 获取已过滤字典项id
        List<String> relationIdList = new ArrayList<>();
        // Both values are needed. Otherwise relationIdList stays empty, and an empty list turns
        // the item filter off rather than hiding every item.
        if (StringUtils.hasText(parentSn) && StringUtils.hasText(parentValue)) {
            String parentId = DictCacheHelper.getDictItemId(parentSn, parentValue);
            Map<String, List<TreeNodeDTO>> relations = StringUtils.hasText(parentId) ? DictCacheHelper.getRelations(parentId) : new HashMap<>();
            // Relations are grouped by the sn of the target dictionary. If none are stored for
            // this sn, the list stays empty and no item filtering happens.
            if (relations.containsKey(sn)) {
                // the cached relations are read back as plain maps
                relationIdList = JSON.object2list(relations.get(sn), TreeNodeDTO.class).stream().map(TreeNodeDTO::getId).collect(Collectors.toList());
            }
        }
        List<Dict> dictList;
        if (StringUtils.isEmpty(sn)) {
            dictList = DictCacheHelper.getDictList();
        } else {
            dictList = Lists.newArrayList(DictCacheHelper.getDict(sn));
        }
        // The steps below edit dictionaries in place by creating, appending to and pruning
        // children lists, so they run on ObjectKit.clone results rather than on the Dict objects
        // DictCacheHelper returned.
        List<Dict> eqList = dictList.stream().map(dict -> (Dict) ObjectKit.clone(dict)).collect(Collectors.toList());
        // With showItems false the copies come back as they are, including dictionaries that have
        // no children.
        if (showItems) {
            filterDict(eqList, relationIdList);
        }
        return eqList;
    }

    /**
     * Children are filtered before the parent is judged, so a dictionary is kept only if some
     * sub-dictionary survives or some item remains. For example, a leaf dictionary whose items x
     * and y are both missing from a non-empty relation list is removed.
     */
    private void filterDict(List<Dict> dictList, List<String> relationIdList) {
        dictList.forEach(dict -> filterDictItem(dict, relationIdList));
        dictList.removeIf(dict -> CollectionUtils.isEmpty(dict.getChildren()));
    }

    private void filterDictItem(Dict dict, List<String> relationIdList) {
        // A null children list would fail in the recursive call and in addAll below.
        if (Objects.isNull(dict.getChildren())) {
            dict.setChildren(new ArrayList<>());
        }
        // This runs before the items are appended, so the item nodes added next are never pruned
        // for having null children.
        this.filterDict(dict.getChildren(), relationIdList);
        List<DictItem> itemList = dict.getItems();
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        this.filter(itemList, relationIdList);
        dict.getChildren().addAll(this.itemsToDicts(dict.getId(), itemList));
    }

    /**
     * Removes, in place, every item whose id is not in relationIds, but does nothing for the user
     * admin or when either list is empty. Example: items [x, y] with relationIds [y] leave only y.
     */
    private void filter(List<DictItem> dictItemList, List<String> relationIds) {
        // 启用id过滤：非系统管理员角色 && 过滤列表不为空
        if (!"admin".equals(SecurityUtils.getUsername())
                && !CollectionUtils.isEmpty(dictItemList)
                && !CollectionUtils.isEmpty(relationIds)) {
            dictItemList.removeIf(dictItem -> !relationIds.contains(dictItem.getId()));
        }
    }

    /**
     * Each item becomes a leaf node with its k as sn, its v as name, its own id, the owning
     * dictionary's id as parentId and a fixed icon class.
     */
    private List<Dict> itemsToDicts(String parentId, List<DictItem> items) {
        return items.stream()
                .map(dictItem -> (Dict) new Dict()
                        .setParentId(parentId)
                        .setSn(dictItem.getK())
                        .setName(dictItem.getV())
                        .setIcon("fa fa-sitemap")
                        .setChildren(null)
                        .setId(dictItem.getId()))
                .collect(Collectors.toList());
    }
}

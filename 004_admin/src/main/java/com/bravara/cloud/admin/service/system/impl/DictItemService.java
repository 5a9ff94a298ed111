/*
 * Turns a dictionary item's related items into tree nodes grouped by dictionary. The item is
 * loaded, each related id that still exists becomes a node, and the nodes are grouped by their
 * dict's sn. Groups whose dicts share a second-level ancestor are then merged under that
 * ancestor's sn.
 */
package com.bravara.cloud.admin.service.system.impl;

import com.bravara.cloud.admin.repository.system.DictItemRepository;
import com.bravara.cloud.admin.service.system.IDict;
import com.bravara.cloud.admin.service.system.IDictItem;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.tree.TreeNodeDTO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DictItemService extends BaseService<DictItem, String> implements IDictItem {
    /**
     * Dict codes are built by DictService in three-digit segments, so six characters cover the
     * first two levels.
     */
    private static final Integer TWO_LEVEL_LENGTH = 6;
    @Resource
    private DictItemRepository repository;
    @Resource
    private IDict dictService;

    @Override
    public Map<String, List<TreeNodeDTO>> findRelationsByDictItemId(String id) {
        Map<String, List<TreeNodeDTO>> data = Maps.newLinkedHashMap();
        repository.findById(id).ifPresent(dictItem -> {
            List<String> relations = dictItem.getRelations();
            Map<String, List<TreeNodeDTO>> map = new LinkedHashMap<>();
            // Related ids with no stored item are skipped without error.
            relations.forEach(v -> repository.findById(v).ifPresent(targetDictItem -> {
                TreeNodeDTO node = new TreeNodeDTO()
                        .setId(targetDictItem.getId())
                        .setSn(targetDictItem.getK())
                        .setName(targetDictItem.getV())
                        .setIcon("fa fa-folder");
                String dictSn = targetDictItem.getDict().getSn();
                if (map.containsKey(dictSn)) {
                    map.get(dictSn).add(node);
                } else {
                    map.put(dictSn, Lists.newArrayList(node));
                }
            }));
            for (String key : map.keySet()) {
                Dict dict = dictService.findOne(Condition.build().eq("sn", key));
                String sn = dict.getSn();
                String code = dict.getCode();
                // For example, code "001004007" has length 9, so its first six characters "001004"
                // select the ancestor whose sn becomes the key. Codes of six or fewer characters
                // keep their own sn.
                if (code.length() > TWO_LEVEL_LENGTH) {
                    sn = dictService.findOne(Condition.build().eq("code", code.substring(0, TWO_LEVEL_LENGTH))).getSn();
                }
                if (data.containsKey(sn)) {
                    data.get(sn).addAll(map.get(key));
                } else {
                    data.put(sn, map.get(key));
                }
            }
        });
        // The map is empty when the id is not found or no relation resolves.
        return data;
    }
}

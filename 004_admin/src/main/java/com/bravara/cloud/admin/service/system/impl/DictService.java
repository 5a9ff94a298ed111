/*
 * Maintains a tree of dictionaries, each with a parent id ("-1" marks the root), a hierarchical
 * code, a hasChildren flag and a list of items. save validates item keys and sibling sn
 * uniqueness, assigns codes and keeps the hasChildren flags of the old and new parents current.
 * delete removes every dict whose code matches the deleted one's code through slike. saveItems
 * renumbers a dict's items and replaces them.
 */
package com.bravara.cloud.admin.service.system.impl;

import com.bravara.cloud.admin.repository.system.DictRepository;
import com.bravara.cloud.admin.service.system.IDict;
import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class DictService extends BaseService<Dict, String> implements IDict {
    @Resource
    private DictRepository dictRepository;

    /**
     * At most one item may have an empty key, and every non-empty key must occur once. For keys
     * "a", "b", "a" the grouping counts a=2, so the second assertion throws IllegalStateException.
     */
    private static void checkItemRepeat(Dict dict) {
        Assert.state(dict.getItems().stream().filter(item -> StringUtils.isEmpty(item.getK()))
                .collect(Collectors.toList()).size() <= 1, "仅允许一个空标识");
        Assert.state(dict.getItems().stream().filter(item -> !StringUtils.isEmpty(item.getK()))
                .collect(Collectors.groupingBy(DictItem::getK, Collectors.counting())).values()
                .stream().allMatch(num -> num == 1), "标识重复");
    }

    /**
     * The sn must be unique among dicts that share the same parentId.
     */
    private void checkRepeat(Dict dict) {
        checkRepeat(dict.getId(), Condition.build().eq("sn", dict.getSn()).eq("parentId", dict.getParentId()),
                "字典标识\"" + dict.getSn() + "\"已存在");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Dict save(Dict dict) {
        checkItemRepeat(dict);
        checkRepeat(dict);
        // A new dict gets a code derived from its parent; its items are saved with it.
        if (dict.isNew()) {
            dict.setCode(createCode(dict.getParentId()));
            dict.getItems().forEach(item -> item.setDict(dict));
            dictRepository.save(dict);
        } else {
            // A dict cannot name itself as its parent.
            Assert.state(!dict.getId().equals(dict.getParentId()), "上级字典不能等于当前字典");
            Dict storedDict = findById(dict.getId());
            String oldPid = storedDict.getParentId();
            // Only a change of parent triggers a new code; otherwise the incoming code is saved as
            // given.
            if (!oldPid.equals(dict.getParentId())) {
                dict.setCode(createCode(dict.getParentId()));
            }
            dictRepository.save(dict);

            // After a move, the old parent's hasChildren flag is recomputed. Each descendant is
            // then recoded as its parent's new code plus a 1-based three-digit index, in the order
            // findAll returns them. For example, code "001004" gives "001004001", "001004002".
            if (!oldPid.equals(dict.getParentId())) {
                // The count runs after the save, so the moved dict no longer counts toward the old
                // parent. That parent's flag is cleared only when no other dict still points to
                // it.
                boolean hasChildren = count(Condition.build().eq("parentId", oldPid)) > 0;
                updateByProperty(oldPid, "hasChildren", hasChildren);
                List<Dict> dictList = findAll(Condition.build().eq("parentId", dict.getId()), null);
                for (int i = 0; i < dictList.size(); i++) {
                    updateByProperty(dictList.get(i).getId(), "code",
                            dict.getCode() + String.format("%03d", (i + 1)));
                    recodeChildren(dictList.get(i).getId(), dict.getCode() + String.format("%03d", (i + 1)));
                }
            }
            boolean hasChildren = count(Condition.build().eq("parentId", dict.getId())) > 0;
            updateByProperty(dict.getId(), "hasChildren", hasChildren);
        }
        // The new parent is marked on both inserts and updates. The root id "-1" is skipped.
        if (!dict.getParentId().equals("-1")) {
            updateByProperty(dict.getParentId(), "hasChildren", true);
        }
        return dict;
    }

    /**
     * Works depth-first. Each child gets parentCode plus its 1-based three-digit index, and its
     * own children are then recoded from that new code.
     */
    private void recodeChildren(String parentId, String parentCode) {
        List<Dict> dictList = findAll(Condition.build().eq("parentId", parentId), null);
        for (int i = 0; i < dictList.size(); i++) {
            String code = parentCode + String.format("%03d", (i + 1));
            updateByProperty(dictList.get(i).getId(), "code", code);
            recodeChildren(dictList.get(i).getId(), code);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Dict update(String id, Dict dict) {
        // Only sibling sn uniqueness is checked here. Codes and hasChildren flags are not
        // recomputed.
        checkRepeat(dict);
        return super.update(id, dict);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveItems(String id, List<DictItem> items) {
        // Sets each item's location to its list index plus one, so a list of three items gets 1,
        // 2, 3.
        IntStream.range(0, items.size()).boxed()
                .map(i -> Optional.of(i).filter(j -> j >= 0))
                .forEach(i -> i.ifPresent(j -> items.get(j).setLocation(j = j + 1)));
        dictRepository.findById(id).ifPresent(dict -> {
            items.stream().filter(item -> CollectionUtils.isNotEmpty(item.getRelations()))
                    .forEach(item -> item.getRelations().removeIf(v -> item.getId().equals(v)));
            items.forEach(item -> item.setDict(dict));
            // The contents of the dict's existing collection are replaced, and items absent from
            // the new list are detached. If the id is unknown nothing is saved, though locations
            // were already set.
            dict.getItems().clear();
            dict.getItems().addAll(items);
            checkItemRepeat(dict);
            dictRepository.save(dict);
        });
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        Dict dictToDelete = dictRepository.getOne(id);
        List<Dict> dictList = findAll(Condition.build().slike("code", dictToDelete.getCode()), null);
        dictList.forEach(dict -> dictRepository.deleteById(dict.getId()));
        // The count runs after deletion, so the parent's flag clears only when the deleted dict
        // was its last child.
        if (count(Condition.build().eq("parentId", dictToDelete.getParentId())) == 0) {
            updateByProperty(dictToDelete.getParentId(), "hasChildren", false);
        }
    }

    @Override
    public List<Dict> findByParentId(String parentId) {
        List<Dict> dictList = findAll(Condition.build().eq("parentId", parentId), new OrderSort().setOrderField("code"));
        // A dict is reported as having children if it has sub-dicts or at least one item.
        dictList.forEach(dict -> dict.setHasChildren(dict.isHasChildren() || dict.getItems().size() > 0));
        return dictList;
    }
}

/*
 * Resolves dictionaries, their key/value items and item relations from the cache returned by
 * ApplicationComponents.getDictDataCacheProvider(), reading it again on every call instead of
 * holding state. Lookups by sn, code or any other property go through the reflective tree walk
 * findChild(List, String, String). Item lookups first resolve a Dict by sn and then walk its
 * subtree with findChild(Dict, String). Misses give "", an empty list or a new Dict, but
 * findChildSelf gives null.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.tree.TreeNodeDTO;
import com.bravara.cloud.kit.reflection.ReflectionKit;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 字典辅助工具
 */
public class DictCacheHelper {

    /**
     * 获取缓存字典数据
     *
     * @return 字典数据
     */
    public static List<Dict> getDictList() {
        return ApplicationComponents.getDictDataCacheProvider().getDictList();
    }

    /**
     * 获取key为code的字典sn
     *
     * @param code 编号
     * @return sn
     */
    public static String getDictSnByCode(String code) {
        // Several dicts may share a code; the first in depth-first order (parent before its
        // children) wins, and a miss yields "".
        List<Dict> dictList = findChild(getDictList(), "code", code);
        return CollectionUtils.isNotEmpty(dictList) ? dictList.get(0).getSn() : "";
    }

    /**
     * 获取字典
     *
     * @param name  字典属性名
     * @param value 字典属性值
     * @return 字典
     */
    public static List<Dict> getDictByProperty(String name, String value) {
        return findChild(getDictList(), name, value);
    }

    /**
     * 获取字典
     *
     * @param sn 字典键
     * @return 字典
     */
    public static Dict getDict(String sn) {
        List<Dict> dictList = findChild(getDictList(), "sn", sn);
        return CollectionUtils.isNotEmpty(dictList) ? dictList.get(0) : new Dict();
    }

    /**
     * Walks the tree depth-first, reads propertyName from each dict by reflection and collects
     * every dict whose value equals sn; because String.equals is used, only String-valued fields
     * can match. Children are searched only when the parent's value is non-null, and a blank
     * propertyName or sn returns an empty list without walking.
     */
    private static List<Dict> findChild(List<Dict> list, String propertyName, String sn) {
        List<Dict> result = new ArrayList<>();
        if (StringUtils.hasText(propertyName) && StringUtils.hasText(sn)) {
            list.forEach(dict -> Optional.ofNullable(ReflectionKit.getFieldValue(dict, propertyName)).ifPresent(obj -> {
                if (sn.equals(obj)) result.add(dict);
                if (CollectionUtils.isNotEmpty(dict.getChildren()))
                    result.addAll(findChild(dict.getChildren(), propertyName, sn));
            }));
        }
        return result;
    }

    /**
     * 获取字典键值map
     *
     * @param sn 字典键
     * @return map
     */
    public static Map<String, String> getMap(String sn) {
        // Collectors.toMap throws IllegalStateException if two items share a key, and
        // NullPointerException on a null value.
        return getDictItem(sn).stream().collect(Collectors.toMap(DictItem::getK, DictItem::getV));
    }

    /**
     * 获取字典键值
     *
     * @param sn 字典键
     * @return 字典键值
     */
    public static List<DictItem> getDictItem(String sn) {
        return getDict(sn).getItems();
    }

    /**
     * 获取字典
     *
     * @param sn 字典键
     * @param k  键
     * @return 字典
     */
    public static Dict getDictByDictItemKey(String sn, String k) {
        return findChildSelf(getDict(sn), k);
    }

    /**
     * 递归字典树查找自己
     * @param dict 字典
     * @param k 键
     * @return 字典
     */
    private static Dict findChildSelf(Dict dict, String k) {
        // Returns this dict when one of its own items has key k, else the first descendant found
        // depth-first that does, or null when none has it; getDictByDictItemKey passes that null
        // on to its caller.
        if (dict.getItems().stream().anyMatch(item -> item.getK().equals(k))) return dict;
        return dict.getChildren().stream()
                .map(dt -> findChildSelf(dt, k)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * 获取字典键值id
     *
     * @param sn 字典键
     * @param k  键
     * @return 字典键值id
     */
    public static String getDictItemId(String sn, String k) {
        List<DictItem> dictItemList = findChild(getDict(sn), k);
        return CollectionUtils.isNotEmpty(dictItemList) ? dictItemList.get(0).getId() : "";
    }

    /**
     * 获取字典键值
     *
     * @param sn 字典键
     * @param k  键
     * @return 字典键值值
     */
    public static String getDictItemVal(String sn, String k) {
        List<DictItem> dictItemList = findChild(getDict(sn), k);
        return CollectionUtils.isNotEmpty(dictItemList) ? dictItemList.get(0).getV() : "";
    }

    /**
     * Collects at most one item (the first with key k) from each dict and then recurses into the
     * children, so matches come in depth-first order and get(0) is the one nearest the root. Null
     * items are skipped, and a null items list or a null k returns an empty list.
     */
    private static List<DictItem> findChild(Dict dict, String k) {
        List<DictItem> result = new ArrayList<>();
        if (Objects.isNull(dict.getItems()) || Objects.isNull(k)) return result;
        dict.getItems().stream()
                .filter(Objects::nonNull).filter(item -> k.equals(item.getK()))
                .findFirst().ifPresent(result::add);
        dict.getChildren().forEach(dt -> result.addAll(findChild(dt, k)));
        return result;
    }

    /**
     * 获取中文
     *
     * @param name  属性名
     * @param value 属性值
     * @return 中文
     */
    public static String getPropertyLabel(String name, String value) {
        return getPropertyLabel("", name, value);
    }

    /**
     * 获取中文
     *
     * @param prefix 前缀
     * @param name   属性名
     * @param value  属性值
     * @return 中文
     */
    public static String getPropertyLabel(String prefix, String name, String value) {
        // The dictionary sn is prefix + name and value is the item key: prefix "rule_", name
        // "level" and value "2" look up item k "2" in dict "rule_level" and return its v. A null
        // value returns "" without a lookup.
        return Objects.nonNull(value) ? getDictItemVal(prefix + name, value) : "";
    }

    /**
     * 获取缓存字典对应关系
     *
     * @return 字典对应关系
     */
    public static Map<String, Map<String, List<TreeNodeDTO>>> getDictRelationsMap() {
        return ApplicationComponents.getDictDataCacheProvider().getDictRelationsMap();
    }

    /**
     * 获取指定字典项的对应关系
     *
     * @param sourceItemId 源字典项ID
     * @return 源字典项ID对应关系
     */
    public static Map<String, List<TreeNodeDTO>> getRelations(String sourceItemId) {
        // Assert.hasText throws IllegalArgumentException for a null or blank id. A miss returns a
        // new empty LinkedHashMap that is not added to the cached map.
        Assert.hasText(sourceItemId, "Parameter cannot be empty");
        Map<String, Map<String, List<TreeNodeDTO>>> map = getDictRelationsMap();
        return map.keySet().stream()
                .filter(sourceItemId::equals)
                .findFirst().map(map::get)
                .orElse(Maps.newLinkedHashMap());
    }

    /**
     * 同步字典缓存
     *
     * @return boolean
     */
    public static boolean sync() {
        return ApplicationComponents.getDictDataCacheProvider().sync();
    }
}

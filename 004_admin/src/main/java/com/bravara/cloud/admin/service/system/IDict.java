package com.bravara.cloud.admin.service.system;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.DictItem;

import java.util.List;

/**
 * Dictionary service: dicts form a tree by parentId, and each dict owns its own items.
 */
public interface IDict extends IBase<Dict, String> {
    /**
     * 根据父ID查找所有子字典
     *
     * @param parentId 父ID
     * @return List<Dict>
     */
    List<Dict> findByParentId(String parentId);

    /**
     * 保存子项
     *
     * @param id    字典ID
     * @param items 子项列表
     */
    void saveItems(String id, List<DictItem> items);
}

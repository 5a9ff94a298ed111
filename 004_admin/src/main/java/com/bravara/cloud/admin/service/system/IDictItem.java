/*
 * Contract for dictionary item services: the generic IBase operations plus one lookup that groups
 * an item's related items as tree nodes under string keys.
 */
package com.bravara.cloud.admin.service.system;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.dto.tree.TreeNodeDTO;

import java.util.List;
import java.util.Map;

public interface IDictItem extends IBase<DictItem, String> {
    /**
     * 根据字典项查找所有关联项
     *
     * @param dictItemId 字典项ID
     * @return Map<String, List<TreeNodeDTO>>
     */
    Map<String, List<TreeNodeDTO>> findRelationsByDictItemId(String dictItemId);
}

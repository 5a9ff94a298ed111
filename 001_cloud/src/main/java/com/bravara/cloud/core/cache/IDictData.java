/*
 * Data cache that exposes dictionary items as a list and as tree-node relations in a two-level,
 * string-keyed map.
 */
package com.bravara.cloud.core.cache;

import com.bravara.cloud.cache.IDataCache;
import com.bravara.cloud.dto.tree.TreeNodeDTO;

import java.util.List;
import java.util.Map;

public interface IDictData<Dict> extends IDataCache {

    List<Dict> getDictList();

    Map<String, Map<String, List<TreeNodeDTO>>> getDictRelationsMap();
}

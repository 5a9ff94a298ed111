/*
 * Holds query rows as a serializable list of Record; the map constructor walks the input list in
 * order and wraps each map in its own Record.
 */
package com.bravara.cloud.data.jdbc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Titile: Records<br>
 * Description: 返回数据模型<br>
 */
public class Records extends ArrayList<Record> implements Collection<Record>, Serializable {
    private static final long serialVersionUID = -6975873722875082320L;

    public Records() {
    }

    public Records(List<Map<String, Object>> mapList) {
        for (Map<String, Object> map : mapList) {
            add(new Record(map));
        }
    }

}

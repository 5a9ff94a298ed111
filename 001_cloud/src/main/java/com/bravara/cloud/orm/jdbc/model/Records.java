package com.bravara.cloud.orm.jdbc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Each element wraps one row map, in the order of the input list.
 */
public class Records extends ArrayList<Record> implements Collection<Record>, Serializable {
    private static final long serialVersionUID = -6975873722875082320L;

    /**
     * Constructs an empty list with an initial capacity of ten.
     */
    public Records() {
        super();
    }

    /**
     * Constructs a list containing the elements of the specified collection.
     *
     * @param mapList a map list to be placed into this list.
     */
    public Records(List<Map<String, Object>> mapList) {
        // A null mapList throws NullPointerException.
        for (Map<String, Object> map : mapList) {
            this.add(new Record(map));
        }
    }
}

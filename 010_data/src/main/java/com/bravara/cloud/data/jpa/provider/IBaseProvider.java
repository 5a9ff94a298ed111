/*
 * Declares generic create, update, delete, count, lookup and paging operations for entities of
 * type T keyed by a serializable ID, adding them to what ISqlProvider declares.
 */
package com.bravara.cloud.data.jpa.provider;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;

import java.io.Serializable;
import java.util.List;

public interface IBaseProvider<T, ID extends Serializable> extends ISqlProvider<T> {

    T save(T t);

    T update(ID id, T t);

    /**
     * Targets one property, named by string, of the entity with the given ID.
     */
    void updateByProperty(ID id, String propertyName, Object value);

    void delete(ID id);

    void delete(ID[] ids);

    Long count();

    T findById(ID id);

    List<T> findAll();

    List<T> findAll(OrderSort orderSort);

    Page<T> findByPage(Page<T> page);
}

/*
 * Extends IBaseProvider with operations driven by Condition: bulk updates, deletes, counts, single
 * and list lookups with optional sort and join type, and paged queries. BaseService implements
 * them by turning each Condition into a JPA Specification.
 */
package com.bravara.cloud.data.jpa;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.provider.IBaseProvider;
import com.bravara.cloud.data.jpa.specification.bean.Condition;

import java.io.Serializable;
import java.util.List;

import javax.persistence.criteria.JoinType;

/**
 * IBase
 */
public interface IBase<T, ID extends Serializable> extends IBaseProvider<T, ID> {

    void updateByProperty(ID id, Condition value);

    void updateByProperty(Condition condition, Condition value);

    void delete(Condition condition);

    Long count(Condition condition);

    T findOne(Condition condition);

    List<T> findAll(Condition condition);

    List<T> findAll(Condition condition, OrderSort sort);

    List<T> findAll(Condition condition, OrderSort sort, JoinType joinType);

    List<T> findAllByPage(Condition condition);

    Page<T> findByPage(Condition condition, Page<T> page);

    Page<T> findByPage(Condition condition, Page<T> page, JoinType joinType);

}

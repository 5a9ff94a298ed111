/*
 * Contract for a generic Elasticsearch entity store keyed by a serializable ID. Each search comes
 * both as a QueryBuilder form and as a prepared NativeSearchQuery form, returning either the whole
 * list or a page filled into the caller's Page.
 */
package com.bravara.cloud.data.elasticsearch;

import com.bravara.cloud.data.bean.Page;

import java.io.Serializable;
import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;

public interface IBase<T, ID extends Serializable> {
    T save(T entity);

    /**
     * Changes a single named property of the entity with the given id, leaving the other fields as
     * stored.
     */
    void updateByProperty(final ID id, final String property, final Object value);

    void delete(final ID id);

    long count(final QueryBuilder queryBuilder);

    T findById(final ID id);

    List<T> findAll(final QueryBuilder queryBuilder);

    List<T> findAll(final NativeSearchQuery searchQuery);

    Page<T> findByPage(final QueryBuilder queryBuilder, final Page<T> page);

    Page<T> findByPage(final NativeSearchQuery searchQuery, final Page<T> page);
}

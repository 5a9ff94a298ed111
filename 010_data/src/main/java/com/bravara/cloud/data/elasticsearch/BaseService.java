/*
 * Generic Elasticsearch implementation of IBase that a subclass specializes with an entity type
 * and an id type. Every call goes through the injected ElasticsearchOperations with clazz as the
 * entity class. Reads, updates and searches also pass the index from getIndexCoordinates(). The
 * QueryBuilder methods wrap the query in a NativeSearchQuery sorted by score and delegate to the
 * NativeSearchQuery overloads. Paged searches end in the three-argument findByPage, which fills
 * the caller's Page. Reads run under the class-level read-only transaction, and the writing
 * methods override it.
 */
package com.bravara.cloud.data.elasticsearch;

import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHitSupport;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.SearchPage;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Transactional(rollbackFor = Exception.class, readOnly = true)
@Service
public abstract class BaseService<T, ID extends Serializable> implements IBase<T, ID> {
    /**
     * Resolved once from the runtime subclass at construction and passed to every operations call
     * that needs the entity class.
     */
    protected final Class<T> clazz = ReflectionKit.getClassGenricType(this.getClass());

    @Autowired
    private ElasticsearchOperations operations;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public T save(T entity) {
        return operations.save(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateByProperty(ID id, String property, Object value) {
        Assert.notNull(id, "Id is required");
        Assert.notNull(property, "Property is required");

        // Read-modify-write: the whole document is loaded, one field is set by reflection, and the
        // document is saved again. A missing id is silently ignored, and value may be null since
        // only id and property are checked.
        Optional.ofNullable(operations.get(stringIdRepresentation(id), clazz, getIndexCoordinates()))
                .ifPresent(optional -> {
                    ReflectionKit.setFieldValue(optional, property, value);
                    operations.save(optional);
                });
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delete(ID id) {
        Assert.notNull(id, "Id is required");
        // Deletes by entity class without getIndexCoordinates(), so overriding that method does
        // not redirect deletes.
        operations.delete(stringIdRepresentation(id), clazz);
    }

    @Override
    public long count(QueryBuilder queryBuilder) {
        NativeSearchQuery searchQuery = new NativeSearchQueryBuilder()
                .withQuery(queryBuilder).build();
        return operations.count(searchQuery, clazz, getIndexCoordinates());
    }

    @Override
    public T findById(ID id) {
        Assert.notNull(id, "Id is required");
        return operations.get(stringIdRepresentation(id), clazz, getIndexCoordinates());
    }

    @Override
    public List<T> findAll(QueryBuilder queryBuilder) {
        NativeSearchQuery searchQuery = new NativeSearchQueryBuilder()
                .withQuery(queryBuilder)
                .withSort(new ScoreSortBuilder()).build();
        return findAll(searchQuery);
    }

    @Override
    public List<T> findAll(NativeSearchQuery searchQuery) {
        SearchHits<T> searchHits = operations.search(searchQuery, clazz, getIndexCoordinates());
        // Unwraps each SearchHit to its entity, dropping score and highlight data.
        return searchHits.getSearchHits().stream().map(SearchHit::getContent).collect(Collectors.toList());
    }

    @Override
    public Page<T> findByPage(QueryBuilder queryBuilder, Page<T> page) {
        NativeSearchQuery searchQuery = new NativeSearchQueryBuilder()
                .withQuery(queryBuilder).withSort(new ScoreSortBuilder()).build();
        return findByPage(searchQuery, page);
    }

    @Override
    public Page<T> findByPage(NativeSearchQuery searchQuery, Page<T> page) {
        return findByPage(searchQuery, page, getIndexCoordinates());
    }

    /**
     * Searches the given indices (a name, a list or a pattern) instead of the entity's own.
     */
    public Page<T> findByPage(NativeSearchQuery searchQuery, Page<T> page, IndexCoordinates index) {
        // Mutates the passed query by replacing its pageable with one built from page, so page
        // needs pageNumber of at least 1.
        searchQuery.setPageable(Page.createPageable(page));
        SearchHits<T> searchHits = operations.search(searchQuery, clazz, index);
        // Wraps the raw hits in a SearchPage so the total element and page counts follow the same
        // pageable.
        SearchPage<T> searchPage = SearchHitSupport.searchPageFor(searchHits, searchQuery.getPageable());
        // The SearchPage holds SearchHit objects, hence the cast. The content copied here is
        // overwritten by the next statement with unwrapped entities, so this order must stay.
        Page.injectPageProperties(page, CastUtils.cast(searchPage));
        return page.setContent(searchPage.getContent().stream()
                .map(SearchHit::getContent).collect(Collectors.toList()));
    }

    private String stringIdRepresentation(ID id) {
        return operations.stringIdRepresentation(id);
    }

    /**
     * Protected so a subclass can point reads and searches at a different index.
     */
    protected IndexCoordinates getIndexCoordinates() {
        return operations.getIndexCoordinatesFor(clazz);
    }
}

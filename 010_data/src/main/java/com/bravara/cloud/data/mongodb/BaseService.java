/*
 * Generic MongoDB service for an entity type T. Simple CRUD, Example and paging calls go to the
 * injected MongoRepository. Condition-based queries go to MongoTemplate together with the entity
 * class resolved from the subclass's generic type. The class default is a read-only transaction,
 * and each write method overrides it with a writable one that rolls back on any exception.
 */
package com.bravara.cloud.data.mongodb;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.mongodb.bean.Condition;
import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * MongoDB Base Service<br>
 * 服务基类
 * <p>
 *
 * @param <T>  Bean类型
 * @param <ID> ID类型
 */
@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public abstract class BaseService<T, ID extends Serializable> implements IBase<T, ID> {
    /**
     * Resolved from getClass(), so a concrete subclass must bind T. MongoTemplate needs this class
     * for find and count.
     */
    @SuppressWarnings("unchecked")
    private final Class<T> clazz = ReflectionKit.getClassGenricType(getClass());

    @Autowired
    private MongoRepository<T, ID> repository;
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public T save(T entity) {
        return repository.save(entity);
    }

    /**
     * When the id exists, the fields of entity are copied onto the stored document and that
     * document is saved. When it does not, the argument is returned unsaved.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public T update(ID id, T entity) {
        return repository.findById(id).map(optional -> {
            BeanConvertKit.copyProperties(entity, optional);
            return repository.save(optional);
        }).orElse(entity);
    }

    /**
     * Sets one field by reflection on the stored document and saves it. A missing id is silently
     * ignored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(ID id, String property, Object value) {
        Assert.notNull(id, "Id is required");
        Assert.notNull(property, "Property is required");
        repository.findById(id).ifPresent(optional -> {
            ReflectionKit.setFieldValue(optional, property, value);
            repository.save(optional);
        });
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(ID id) {
        Assert.notNull(id, "Id is required");
        repository.deleteById(id);
    }

    /**
     * Each id goes through delete(id), so a null element fails its Assert.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(ID[] ids) {
        Stream.of(ids).forEach(this::delete);
    }

    @Override
    public long count() {
        return repository.count();
    }

    @Override
    public long count(Example<T> example) {
        return repository.count(example);
    }

    /**
     * Returns null, not an exception, when nothing matches.
     */
    @Override
    public T findById(ID id) {
        Assert.notNull(id, "Id is required");
        return repository.findById(id).orElse(null);
    }

    @Override
    public List<T> findAll() {
        return repository.findAll();
    }

    /**
     * OrderSort is converted by Page.createSort into the repository's sort form.
     */
    @Override
    public List<T> findAll(OrderSort sort) {
        return repository.findAll(Page.createSort(sort));
    }

    @Override
    public List<T> findAll(Example<T> example) {
        return repository.findAll(example);
    }

    @Override
    public List<T> findAll(Example<T> example, OrderSort sort) {
        return repository.findAll(example, Page.createSort(sort));
    }

    @Override
    public List<T> findAll(Condition condition) {
        return mongoTemplate.find(condition.getQuery(), clazz);
    }

    @Override
    public List<T> findAll(Condition condition, OrderSort sort) {
        // The sort is applied to the Query taken from the condition before the find runs.
        Query query = condition.getQuery();
        query.with(Page.createSort(sort));
        return mongoTemplate.find(query, clazz);
    }

    /**
     * The repository's page result is copied into the caller's Page, which is returned.
     */
    @Override
    public Page<T> findByPage(Page<T> page) {
        Page.injectPageProperties(page, repository.findAll(Page.createPageable(page)));
        return page;
    }

    @Override
    public Page<T> findByPage(Example<T> example, Page<T> page) {
        Page.injectPageProperties(page, repository.findAll(example, Page.createPageable(page)));
        return page;
    }

    @Override
    public Page<T> findByPage(Condition condition, Page<T> page) {
        Query query = condition.getQuery(); // 条件
        // The total is counted before the page settings are put on the query, since a count
        // honours its skip and limit.
        long total = mongoTemplate.count(query, clazz);
        // Pageable adds skip, limit and any sort. The content is therefore one page, while the
        // total covers all matches.
        query.with(Page.createPageable(page));
        return page.setTotalElements(total)
                .setContent(mongoTemplate.find(query, clazz));
    }
}

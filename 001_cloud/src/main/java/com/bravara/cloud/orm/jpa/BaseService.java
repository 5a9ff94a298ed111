/*
 * Generic JPA service that the concrete services extend. It pairs an injected repository for
 * id-based work with a specification executor for Condition-based queries. Conditions are turned
 * into Specifications by DynamicSpecifications. Returned entities pass through the inherited
 * resloveLazyInit before leaving the service. The class-level transaction is read-only, and every
 * method that writes declares its own read-write transaction that rolls back on any exception.
 * Sorting defaults to id descending, and createCode builds hierarchical codes of three digits per
 * level.
 */
package com.bravara.cloud.orm.jpa;

import com.bravara.cloud.kit.reflection.ReflectionKit;
import com.bravara.cloud.orm.jpa.page.Page;
import com.bravara.cloud.orm.jpa.page.PageUtils;
import com.bravara.cloud.orm.jpa.provider.SqlService;
import com.bravara.cloud.orm.jpa.specification.DynamicSpecifications;
import com.bravara.cloud.orm.jpa.specification.bean.Condition;
import com.bravara.cloud.orm.jpa.specification.bean.OrderSort;
import com.bravara.cloud.orm.jpa.specification.bean.Rule;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.persistence.criteria.JoinType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 通用Service父类
 */
@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public abstract class BaseService<T, ID extends Serializable> extends SqlService<T> implements IBase<T, ID> {
    private final static Logger log = LoggerFactory.getLogger(BaseService.class);
    /**
     * createCode compares this with String.equals, so the root branch runs only when the ID passed
     * is the String "-1".
     */
    private static final String PARENT_ID = "-1";
    /**
     * Both dependencies are resolved by generic type, so each concrete subclass needs a matching
     * repository bean for its entity type.
     */
    @Autowired
    private JpaRepository<T, ID> repository;
    @Autowired
    private JpaSpecificationExecutor<T> specificationExecutor;

    /**
     * 持久化实体
     *
     * @param t 对象
     * @return 对象
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public T save(T t) {
        // The entity returned by save is used rather than the argument, because a JPA merge can
        // hand back a different instance.
        return super.resloveLazyInit(repository.save(t));
    }

    /**
     * 根据主键属性获取对象并更新指定属性值
     *
     * @param id           主键
     * @param propertyName 属性名
     * @param value        值
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(ID id, String propertyName, Object value) {
        Assert.notNull(id, "Property id is required");
        Assert.notNull(propertyName, "Property name is required");

        // An unknown id is silently ignored.
        repository.findById(id).ifPresent(entity -> {
            ReflectionKit.setFieldValue(entity, propertyName, value);
            repository.save(entity);
        });
    }

    /**
     * 根据Condition属性查找实体对象并更新
     *
     * @param id    主键
     * @param value 值
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(ID id, Condition value) {
        Assert.notNull(id, "Property id is required");

        repository.findById(id).ifPresent(entity -> {
            // Only EQ rules act as assignments; other operators are dropped. For example, rules
            // name EQ "a" and age GT 3 only set name to "a".
            value.getRules().stream()
                    .filter(rule -> rule.getOp().equals(Rule.Operator.EQ))
                    .forEach(rule -> ReflectionKit.setFieldValue(entity, rule.getProperty(), rule.getValue()));
            repository.save(entity);
        });
    }

    /**
     * 根据Condition属性查找实体对象并更新
     *
     * @param condition 条件
     * @param value     值
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(Condition condition, Condition value) {
        Assert.notNull(condition, "Property id is required");

        // Matching uses findAll, so this is a LEFT-joined query sorted by id descending. Each
        // match is saved individually.
        List<T> list = findAll(condition);
        if (!CollectionUtils.isEmpty(list)) {
            list.forEach(entity -> {
                value.getRules().stream()
                        .filter(rule -> rule.getOp().equals(Rule.Operator.EQ))
                        .forEach(rule -> ReflectionKit.setFieldValue(entity, rule.getProperty(), rule.getValue()));
                repository.save(entity);
            });
        }
    }

    /**
     * 删除实体
     *
     * @param id 主键
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(final ID id) {
        repository.deleteById(id);
    }

    /**
     * 删除实体(批量删除)
     *
     * @param ids 多个主键
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(final ID[] ids) {
        // All deletes run in this one transaction, so an exception on a later id rolls back the
        // earlier deletes.
        Stream.of(ids).forEach(id -> repository.deleteById(id));
    }

    /**
     * 根据Condition属性查找实体对象并删除
     *
     * @param condition 条件
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(final Condition condition) {
        // Entities are loaded first and then removed as a batch; if nothing matches, nothing is
        // deleted.
        List<T> list = findAll(condition);
        if (!CollectionUtils.isEmpty(list)) {
            repository.deleteAll(list);
        }
    }

    /**
     * 查询所有数量
     *
     * @return 数量
     */
    @Override
    public Long count() {
        return repository.count();
    }

    /**
     * 根据Condition查询数量
     *
     * @return 数量
     */
    @Override
    public Long count(Condition condition) {
        Assert.notNull(condition, "Condition is required");
        // Unlike findAll and findByPage, no join type is passed here.
        Specification<T> specification = DynamicSpecifications.byCondition(condition);

        return specificationExecutor.count(specification);
    }

    /**
     * 根据主键获取实体。
     *
     * @param id 主键
     * @return 实体
     */
    @Override
    public T findById(final ID id) {
        // Returns null rather than an empty Optional when the id is absent.
        return repository.findById(id).map(entity -> super.resloveLazyInit(entity)).orElse(null);
    }

    /**
     * 根据Condition查询实体
     *
     * @param condition 条件
     * @return 实体
     */
    @Override
    public T findOne(final Condition condition) {
        Assert.notNull(condition, "Condition is required");
        Specification<T> specification = DynamicSpecifications.byCondition(condition);
        // Spring Data's findOne throws if the specification matches more than one row.
        return specificationExecutor.findOne(specification).map(entity -> super.resloveLazyInit(entity)).orElse(null);
    }

    /**
     * 查询所有(无分页)
     *
     * @return 对象集合
     */
    @Override
    public List<T> findAll() {
        return super.resloveLazyInit(repository.findAll());
    }

    /**
     * 查询所有(无分页)
     *
     * @param sort 排序信息
     * @return 对象集合
     */
    @Override
    public List<T> findAll(OrderSort sort) {
        return super.resloveLazyInit(repository.findAll(createSort(sort)));
    }

    /**
     * 查询所有(无分页)
     *
     * @param condition 条件
     * @return 对象集合
     */
    @Override
    public List<T> findAll(final Condition condition) {
        // A null sort makes createSort fall back to id descending.
        return this.findAll(condition, null);
    }

    /**
     * 查询所有(无分页)
     *
     * @param condition 条件
     * @param sort      排序信息
     * @return 对象集合
     */
    @Override
    public List<T> findAll(Condition condition, OrderSort sort) {
        // Joins for the condition are built as LEFT joins, so rows without related entities are
        // not dropped.
        Specification<T> specification = DynamicSpecifications.byCondition(condition, JoinType.LEFT);
        return super.resloveLazyInit(specificationExecutor.findAll(specification, createSort(sort)));
    }

    /**
     * 分页查询
     *
     * @param page 分页
     * @return 分页对象
     */
    @Override
    public Page<T> findByPage(final Page<T> page) {
        // The page's settings are converted to a Pageable. The results and totals are then
        // injected back into the same Page object, which is mutated and returned.
        org.springframework.data.domain.Page<T> springDataPage =
                repository.findAll(PageUtils.createPageable(page));

        super.resloveLazyInit(springDataPage.getContent());
        PageUtils.injectPageProperties(page, springDataPage);
        return page;
    }

    /**
     * 根据Condition属性查找实体对象并分页
     *
     * @param condition 条件
     * @param page      分页
     * @return 分页对象
     */
    @Override
    public Page<T> findByPage(final Condition condition, final Page<T> page) {
        Specification<T> specification = DynamicSpecifications.byCondition(condition, JoinType.LEFT);

        org.springframework.data.domain.Page<T> springDataPage =
                specificationExecutor.findAll(specification, PageUtils.createPageable(page));

        super.resloveLazyInit(springDataPage.getContent());
        PageUtils.injectPageProperties(page, springDataPage);
        return page;
    }

    /**
     * 创建排序信息
     *
     * @param orderSort 排序信息
     * @return 排序信息
     */
    private Sort createSort(OrderSort orderSort) {
        Sort sort;
        if (orderSort == null) {
            // The default order requires the entity to have an id property.
            sort = new Sort(Sort.Direction.DESC, "id");
        } else if (orderSort.getOrderDirection().equalsIgnoreCase("ASC")) {
            sort = new Sort(Sort.Direction.ASC, orderSort.getOrderField());
        } else {
            sort = new Sort(Sort.Direction.DESC, orderSort.getOrderField());
        }

        return sort;
    }

    /**
     * 根据父级id，创建code码
     *
     * @param parentId 父级id
     * @return code码
     */
    protected String createCode(ID parentId) {
        // With no siblings, the count starts from 000, so the first child ends in 001.
        String maxCode = "000";
        Specification<T> byParent = (root, query, cb) -> cb.equal(root.get("parentId"), parentId);
        // Codes are sorted descending as strings, so the first sibling holds the largest code.
        // This equals the numeric maximum only while sibling codes have the same width.
        List<T> siblings = specificationExecutor.findAll(byParent, new Sort(Sort.Direction.DESC, "code"));

        if (siblings != null && siblings.size() > 0) {
            maxCode = ReflectionKit.getFieldValue(siblings.get(0), "code").toString();
        }

        String code;
        if (PARENT_ID.equals(parentId)) {
            // For a root node, the whole max code is the counter: "007" becomes 8, which is
            // formatted as "008".
            int count = Integer.parseInt(maxCode);
            count++;
            DecimalFormat df = new DecimalFormat("000");
            code = df.format(count);
        } else {
            // For a child, only the last three digits count. With parent code "003" and max
            // sibling "003005", count becomes 6 and the code becomes "003006".
            int count = Integer.parseInt(maxCode.substring(maxCode.length() - 3));
            T t = repository.findById(parentId).orElse(null);
            // If the parent is not found, the prefix is empty and only the three-digit part is
            // returned.
            code = t != null ? (String) ReflectionKit.getFieldValue(t, "code") : "";
            count++;
            // The pattern "000" pads to at least three digits but does not cap them, so a count of
            // 1000 is formatted as "1000".
            DecimalFormat df = new DecimalFormat("000");
            code = code + df.format(count);
        }

        return code;
    }
}

/*
 * Provides a generic JPA service for entity services to extend, pairing an autowired JpaRepository
 * for id-based work with a JpaSpecificationExecutor for queries that DynamicSpecifications builds
 * from a Condition. The class is read-only transactional by default, and each write method opts
 * into a read-write transaction that rolls back on any Exception. Loaded entities and lists pass
 * through the inherited resloveLazyInit before being returned. Paged queries turn the project's
 * Page into a Spring Pageable and copy the result back into that same Page object. Protected
 * helpers reject duplicates and derive hierarchical codes from a parent's code plus a zero-padded
 * sequence.
 */
package com.bravara.cloud.data.jpa;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.provider.SqlService;
import com.bravara.cloud.data.jpa.specification.DynamicSpecifications;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.data.jpa.specification.bean.Rule;
import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.criteria.JoinType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * BaseService
 *
 * @param <T>  实体
 * @param <ID> 主键
 */
@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public abstract class BaseService<T, ID extends Serializable> extends SqlService<T> implements IBase<T, ID> {

    /**
     * Used for lookups by id, saves, deletes and unfiltered counts and listings.
     */
    @Autowired
    private JpaRepository<T, ID> repository;

    /**
     * Used wherever a Condition or a hand-built Specification drives the query, including
     * createCode.
     */
    @Autowired
    private JpaSpecificationExecutor<T> specificationExecutor;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public T save(T entity) {
        return super.resloveLazyInit(repository.save(entity));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public T update(ID id, T entity) {
        // getOne yields a lazy reference, so a missing id surfaces when the reference is first
        // accessed, not on this call.
        T pojo = repository.getOne(id);
        BeanConvertKit.copyProperties(entity, pojo);
        return super.resloveLazyInit(repository.save(pojo));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(ID id, String property, Object value) {
        Assert.notNull(id, "Id is required");
        Assert.notNull(property, "Property is required");
        // A missing id is silently ignored: nothing is saved and no error is raised.
        repository.findById(id).ifPresent(optional -> {
            ReflectionKit.setFieldValue(optional, property, value);
            repository.save(optional);
        });
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(ID id, Condition value) {
        Assert.notNull(id, "Id is required");
        // Only the EQ rules of value are applied, as field assignments through filter; rules with
        // other operators are ignored.
        repository.findById(id).ifPresent(optional -> repository.save(filter(optional, value.getRules())));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByProperty(Condition condition, Condition value) {
        Assert.notNull(condition, "Id is required");
        // Each matching entity has the EQ rules applied and is saved on its own.
        Optional.of(findAll(condition)).ifPresent(list -> list.forEach(optional -> repository.save(filter(optional,
                value.getRules()))));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(ID id) {
        Assert.notNull(id, "Id is required");
        repository.deleteById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(ID[] ids) {
        // Each id goes through the single-id delete, so a null element fails its Assert.
        Stream.of(ids).forEach(this::delete);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Condition condition) {
        // Matches are loaded first and then handed to deleteAll as entities.
        Optional.of(findAll(condition)).ifPresent(repository::deleteAll);
    }

    @Override
    public Long count() {
        return repository.count();
    }

    @Override
    public Long count(Condition condition) {
        Assert.notNull(condition, "Condition is required");
        Specification<T> specification = DynamicSpecifications.byCondition(condition);
        return specificationExecutor.count(specification);
    }

    @Override
    public T findById(ID id) {
        Assert.notNull(id, "Id is required");
        // An absent id gives null rather than an empty Optional.
        return repository.findById(id).map(entity -> super.resloveLazyInit(entity)).orElse(null);
    }

    @Override
    public T findOne(Condition condition) {
        Assert.notNull(condition, "Condition is required");
        Specification<T> specification = DynamicSpecifications.byCondition(condition);
        // Spring Data's findOne throws if the specification matches more than one row.
        return specificationExecutor.findOne(specification).map(entity -> super.resloveLazyInit(entity)).orElse(null);
    }

    @Override
    public List<T> findAll() {
        return super.resloveLazyInit(repository.findAll());
    }

    @Override
    public List<T> findAll(OrderSort sort) {
        return super.resloveLazyInit(repository.findAll(Page.createSort(sort)));
    }

    @Override
    public List<T> findAll(Condition condition) {
        return findAll(condition, null);
    }

    @Override
    public List<T> findAll(Condition condition, OrderSort sort) {
        // List queries without an explicit join type use a LEFT join.
        return findAll(condition, sort, JoinType.LEFT);
    }

    @Override
    public List<T> findAll(Condition condition, OrderSort sort, JoinType joinType) {
        Specification<T> specification = DynamicSpecifications.byCondition(condition, joinType);
        Sort jpaSort = Page.createSort(sort);
        return super.resloveLazyInit(specificationExecutor.findAll(specification, jpaSort));
    }

    @Override
    public List<T> findAllByPage(Condition condition) {
        // Fetches every match in pages of 50, starting at pageNumber 1 and looping while hasNext
        // is true; for example, 120 matches take three queries returning 50, 50 and 20.
        List<T> result = new ArrayList<>();
        boolean haveNext;
        int pageNumber = 1;
        do {
            Page<T> page = findByPage(condition, new Page<T>().setPageNumber(pageNumber).setPageSize(50));
            result.addAll(page.getContent());
            haveNext = page.hasNext();
            pageNumber++;
        } while (haveNext);
        return result;
    }

    @Override
    public Page<T> findByPage(Page<T> page) {
        org.springframework.data.domain.Page<T> springDataPage = repository.findAll(Page.createPageable(page));
        super.resloveLazyInit(springDataPage.getContent());
        // The caller's Page is filled in and returned, not a new object.
        Page.injectPageProperties(page, springDataPage);
        return page;
    }

    @Override
    public Page<T> findByPage(Condition condition, Page<T> page) {
        return findByPage(condition, page, JoinType.LEFT);
    }

    @Override
    public Page<T> findByPage(Condition condition, Page<T> page, JoinType joinType) {
        Specification<T> specification = DynamicSpecifications.byCondition(condition, joinType);
        org.springframework.data.domain.Page<T> springDataPage = specificationExecutor.findAll(specification, Page.createPageable(page));
        super.resloveLazyInit(springDataPage.getContent());
        Page.injectPageProperties(page, springDataPage);
        return page;
    }

    /**
     * Treats EQ rules as assignments, for example name EQ "x" sets name to "x" on t in place; all
     * other operators are skipped.
     */
    private T filter(T t, List<Rule> rules) {
        rules.stream().filter(rule -> rule.getOp().equals(Rule.Operator.EQ)).forEach(rule -> {
            ReflectionKit.setFieldValue(t, rule.getProperty(), rule.getValue());
        });
        return t;
    }

    // ================
    // = HELPER METHODS
    // ================
    protected void checkRepeat(ID id, Condition condition, String error) {
        // On create any match counts as a duplicate; on update a clause excluding the record's own
        // id is added first.
        if (id == null) {
            // Assert.state throws IllegalStateException carrying the given error text.
            Assert.state(count(condition) == 0, error);
        } else {
            Assert.state(count(condition.ne("id", id)) == 0, error);
        }
    }

    protected String createCode(ID parentId) {
        // Defaults to the parentId and code fields with three digits per level.
        return createCode("parentId", parentId, "code", 3);
    }

    protected String createCode(String parentName, ID parentId, String name, int len) {
        // For len 3 this gives "000", used both as the DecimalFormat pattern that zero-pads and as
        // the fallback when no sibling has a code.
        String code = String.format("%0" + len + "d", 0);
        DecimalFormat df = new DecimalFormat(code);
        // Selects siblings: rows under the same parent, or with a null parent, whose code is set.
        Specification<T> specification = (root, query, cb) -> cb.and(
                parentId == null ? cb.isNull(root.get(parentName))
                        : cb.equal(root.get(parentName), String.valueOf(parentId)),
                cb.isNotNull(root.get(name)));
        // Sorting descending by code and taking one row finds the highest sibling code.
        String maxCode = (String) specificationExecutor.findAll(specification,
                PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, name))).getContent().stream().findFirst()
                .map(t -> ReflectionKit.getFieldValue(t, name)).map(CastUtils::cast).orElse(code);
        // Root case; the "-1" and "0" comparisons match only when ID is a String.
        if ("-1".equals(parentId) || "0".equals(parentId) || Objects.isNull(parentId)) {
            // For example, a highest root code of "007" becomes 8 and is formatted as "008".
            return df.format(Integer.parseInt(maxCode) + 1);
        } else {
            // Appends the next number after the last len digits of the highest sibling to the
            // parent's code, e.g. parent "001" and highest "001004" give "001005"; with no
            // siblings "000" gives "001001", and a missing parent gives an empty prefix.
            return repository.findById(parentId).map(t -> ReflectionKit.getFieldValue(t, "code")).map(CastUtils::cast).orElse("") +
                    df.format(Integer.parseInt(maxCode.substring(maxCode.length() - len)) + 1);
        }
    }

}

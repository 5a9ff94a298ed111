/*
 * Base service that runs JPQL or native SQL through the injected EntityManager and binds varargs
 * parameters by position as ?1, ?2 and so on. Each subclass fixes the entity type through its
 * generic argument, which is read at construction and used to map native entity queries. A caller
 * may register an ILazyInitializer for the current thread before an entity query: findOne,
 * findAll, findOneBySql and findAllBySql apply it to the results and then clear it, so it covers a
 * single call. Transactions are read-only by default, and the two execute methods open read-write
 * transactions.
 */
package com.bravara.cloud.orm.jpa.provider;

import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public abstract class SqlService<T> implements ISqlProvider<T> {
    private static final Logger log = LoggerFactory.getLogger(SqlService.class);
    protected final Class<T> entityClass;
    @PersistenceContext
    protected EntityManager em;
    /**
     * Kept per thread because the service bean is shared, so concurrent callers each keep their
     * own initializer; setLazyInitializer sets it and every entity query clears it.
     */
    private ThreadLocal<ILazyInitializer<T>> lazyTreadLocal = new ThreadLocal<>();

    public SqlService() {
        // Takes the first generic type argument of the runtime subclass; native entity queries map
        // their rows to this class.
        entityClass = ReflectionKit.getClassGenricType(getClass(), 0);
    }

    @Override
    public void setLazyInitializer(ILazyInitializer<T> lazyInitializer) {
        lazyTreadLocal.set(lazyInitializer);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void execute(String jpql, Object... params) {
        Query query = em.createQuery(jpql);
        setParameters(query, params);
        query.executeUpdate();
    }

    @Override
    public long count(String jpql, Object... params) {
        Query query = em.createQuery(jpql);
        setParameters(query, params);
        Object object = query.getSingleResult();
        // Parses the single result through its string form, so any numeric result type whose text
        // is a plain integer works; a null result counts as 0.
        return object != null ? Long.parseLong(object.toString()) : 0;
    }

    @Override
    public Object getSingle(String jpql, Object... params) {
        Query query = em.createQuery(jpql);
        setParameters(query, params);
        return query.getSingleResult();
    }

    @Override
    public List find(String jpql, Object... params) {
        Query query = em.createQuery(jpql);
        setParameters(query, params);
        return query.getResultList();
    }

    @Override
    public T findOne(String jpql, Object... params) {
        try {
            Query query = em.createQuery(jpql);
            setParameters(query, params);
            // The finally block clears the initializer even when getSingleResult throws, for
            // example when no row or more than one row matches.
            return resloveLazyInit((T) query.getSingleResult());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    public List<T> findAll(String jpql, Object... params) {
        try {
            Query query = em.createQuery(jpql);
            setParameters(query, params);
            return resloveLazyInit(query.getResultList());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void executeBySql(String sql, Object... params) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, params);
        query.executeUpdate();
    }

    @Override
    public long countBySql(String sql, Object... params) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, params);
        Object object = query.getSingleResult();
        return object != null ? Long.parseLong(object.toString()) : 0;
    }

    @Override
    public Object getSingleBySql(String sql, Object... params) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, params);
        return query.getSingleResult();
    }

    @Override
    public List findBySql(String sql, Object... params) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, params);
        return query.getResultList();
    }

    @Override
    public T findOneBySql(String sql, Object... params) {
        try {
            // Passing entityClass makes the provider map each native row to a T instead of an
            // Object array.
            Query query = em.createNativeQuery(sql, entityClass);
            setParameters(query, params);
            return resloveLazyInit((T) query.getSingleResult());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    public List<T> findAllBySql(String sql, Object... params) {
        try {
            Query query = em.createNativeQuery(sql, entityClass);
            setParameters(query, params);
            return resloveLazyInit(query.getResultList());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    /**
     * Queries must use positional placeholders that start at ?1: params[0] binds to 1, params[1]
     * to 2. With no params, nothing is bound.
     */
    private void setParameters(Query query, Object... params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
    }

    /**
     * 消除hibernate懒加载
     *
     * @param t
     * @return
     */
    public T resloveLazyInit(T t) {
        // Skips the callback for a null entity but clears the thread-local in either case.
        if (lazyTreadLocal.get() != null && t != null)
            lazyTreadLocal.get().init(t);
        lazyTreadLocal.remove();
        return t;
    }

    /**
     * 消除hibernate懒加载
     *
     * @param list
     * @return
     */
    protected List<T> resloveLazyInit(List<T> list) {
        // Runs the initializer once for each element; a null or empty list is returned unchanged.
        if (lazyTreadLocal.get() != null && !CollectionUtils.isEmpty(list))
            list.forEach(t -> lazyTreadLocal.get().init(t));
        lazyTreadLocal.remove();
        return list;
    }
}

/*
 * Runs HQL and native SQL through an injected EntityManager, binding arguments in order to
 * positional placeholders through setParameters. The untyped methods return raw results, while the
 * four typed finders pass their rows through resloveLazyInit, which hands each non-null result to
 * an initializer that the caller registered on the same thread with setLazyInitializer just before
 * the call. The finally block of each typed finder removes that initializer, so one registration
 * covers one call. The class defaults to read-only transactions.
 */
package com.bravara.cloud.data.jpa.provider;

import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.data.util.CastUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * HQL/原生SQL 查询
 */
@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public abstract class SqlService<T> implements ISqlProvider<T> {
    /**
     * Entity type used as the result class by findOneBySql and findAllBySql, computed once from
     * ReflectionKit.getClassGenricType on the runtime class.
     */
    protected final Class<T> clazz;
    /**
     * Per-thread slot, so concurrent callers of the shared bean each see only their own
     * initializer; within this class it is cleared by resloveLazyInit and by the typed finders'
     * finally blocks.
     */
    private final ThreadLocal<ILazyInitializer<T>> lazyTreadLocal = new ThreadLocal<>();

    @PersistenceContext
    protected EntityManager em;

    public SqlService() {
        this.clazz = ReflectionKit.getClassGenricType(this.getClass());
    }

    @Override
    public void setLazyInitializer(ILazyInitializer<T> lazyInit) {
        lazyTreadLocal.set(lazyInit);
    }

    /**
     * Overrides the class-level readOnly setting so the update runs in a writable transaction;
     * executeBySql does the same.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void execute(String hql, Object... params) {
        Query query = em.createQuery(hql);
        setParameters(query, params);
        query.executeUpdate();
    }

    @Override
    public long count(String hql, Object... params) {
        Query query = em.createQuery(hql);
        setParameters(query, params);

        // A null aggregate gives 0; any other value is read through its text, so a BigInteger 7
        // gives 7, while text that is not a whole number makes Long.parseLong throw.
        Object obj = query.getSingleResult();
        return obj != null ? Long.parseLong(obj.toString()) : 0;
    }

    @Override
    public Object getSingle(String hql, Object... params) {
        Query query = em.createQuery(hql);
        setParameters(query, params);
        return query.getSingleResult();
    }

    @Override
    public List<Object> find(String hql, Object... params) {
        Query query = em.createQuery(hql);
        setParameters(query, params);
        return CastUtils.cast(query.getResultList());
    }

    @Override
    public T findOne(String hql, Object... params) {
        try {
            Query query = em.createQuery(hql);
            setParameters(query, params);
            // Per JPA, getSingleResult throws when no row or more than one row matches, so a
            // result reaching the initializer comes from exactly one row.
            return resloveLazyInit((T) CastUtils.cast(query.getSingleResult()));
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    public List<T> findAll(String hql, Object... params) {
        try {
            Query query = em.createQuery(hql);
            setParameters(query, params);
            return (List<T>) resloveLazyInit(query.getResultList());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void executeBySql(String sql, Object... args) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, args);
        query.executeUpdate();
    }

    @Override
    public long countBySql(String sql, Object... args) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, args);

        Object obj = query.getSingleResult();
        return obj != null ? Long.parseLong(obj.toString()) : 0;
    }

    @Override
    public Object getSingleBySql(String sql, Object... args) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, args);
        return query.getSingleResult();
    }

    @Override
    public List<Object> findBySql(String sql, Object... args) {
        Query query = em.createNativeQuery(sql);
        setParameters(query, args);
        return CastUtils.cast(query.getResultList());
    }

    @Override
    public T findOneBySql(String sql, Object... args) {
        try {
            // Passing clazz maps each native row to a T instead of an Object array.
            Query query = em.createNativeQuery(sql, clazz);
            setParameters(query, args);
            return resloveLazyInit((T) CastUtils.cast(query.getSingleResult()));
        } finally {
            lazyTreadLocal.remove();
        }
    }

    @Override
    public List<T> findAllBySql(String sql, Object... args) {
        try {
            Query query = em.createNativeQuery(sql, clazz);
            setParameters(query, args);
            return (List<T>) resloveLazyInit(query.getResultList());
        } finally {
            lazyTreadLocal.remove();
        }
    }

    /**
     * Binds params from position 1: args ("a", 3) set ?1 = "a" and ?2 = 3, and an empty array
     * binds nothing.
     */
    private void setParameters(Query query, Object... params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
    }

    /**
     * Runs the thread's initializer on t when both are present and always clears the slot
     * afterwards.
     */
    public T resloveLazyInit(T t) {
        try {
            if (lazyTreadLocal.get() != null) {
                if (t != null) {
                    lazyTreadLocal.get().init(t);
                }
            }
            return t;
        } finally {
            lazyTreadLocal.remove();
        }
    }

    /**
     * Applies the initializer to each element of a non-empty list; a null or empty list comes back
     * unchanged and the slot is cleared either way.
     */
    protected List<T> resloveLazyInit(List<T> list) {
        try {
            if (lazyTreadLocal.get() != null) {
                if (CollectionUtils.isNotEmpty(list)) {
                    list.forEach(t -> lazyTreadLocal.get().init(t));
                }
            }
            return list;
        } finally {
            lazyTreadLocal.remove();
        }
    }
}

package com.bravara.cloud.orm.jpa.provider;

import java.util.List;

/**
 * JPQL and native SQL queries; params are bound by position in order, so the statement refers to
 * them as ?1, ?2 and so on.
 */
public interface ISqlProvider<T> {

    /**
     * 设置懒加载初始化驱动
     *
     * @param lazyInitializer
     */
    void setLazyInitializer(ILazyInitializer<T> lazyInitializer);

    /**
     * 执行jpql语句
     *
     * @param jpql
     * @param params
     */
    void execute(String jpql, Object... params);

    /**
     * @param jpql
     * @param params
     * @return
     */
    long count(String jpql, Object... params);

    /**
     * @param jpql
     * @param params
     * @return
     */
    Object getSingle(String jpql, Object... params);

    /**
     * 根据查询HQL与参数列表创建Query对象
     *
     * @param jpql   hql字符串
     * @param params 参数,按顺序绑定.
     * @return List
     */
    List find(String jpql, Object... params);

    /**
     * 根据jpql获取单个对象
     *
     * @param jpql
     * @param params
     * @return
     */
    T findOne(String jpql, Object... params);

    /**
     * 根据jpql获取多个对象
     *
     * @param jpql
     * @param params
     * @return
     */
    List<T> findAll(String jpql, Object... params);

    // ========== SQL方式 ==========
    void executeBySql(String sql, Object... params);

    /**
     * 根据sql执行count查询
     *
     * @param sql    sql
     * @param params 参数,按顺序绑定.
     * @return long
     */
    long countBySql(String sql, Object... params);

    /**
     * 根据sql执行单个查询
     *
     * @param sql    sql
     * @param params 参数,按顺序绑定.
     * @return Object
     */
    Object getSingleBySql(String sql, Object... params);

    /**
     * 根据查询SQL与参数列表创建Query对象
     *
     * @param sql    sql字符串
     * @param params 参数,按顺序绑定.
     * @return List
     */
    List findBySql(final String sql, final Object... params);

    /**
     * 按SQL查询单个对象.
     *
     * @param sql    sql
     * @param params 数量可变的参数,按顺序绑定.
     * @return T
     */
    T findOneBySql(final String sql, final Object... params);

    /**
     * 按SQL查询对象列表.
     *
     * @param sql    sql
     * @param params 数量可变的参数,按顺序绑定.
     * @return List
     */
    List<T> findAllBySql(final String sql, final Object... params);

}

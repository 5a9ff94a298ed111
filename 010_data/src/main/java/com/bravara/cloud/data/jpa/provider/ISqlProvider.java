package com.bravara.cloud.data.jpa.provider;

import java.util.List;

/**
 * Query contract over HQL and native SQL. Arguments bind in order to the positional parameters ?1,
 * ?2, and so on. The findOne/findAll variants map results to T and apply the initializer passed to
 * setLazyInitializer. The other reads return raw values.
 */
public interface ISqlProvider<T> {

    /**
     * 设置延时加载
     *
     * @param lazyInit 实现
     */
    void setLazyInitializer(ILazyInitializer<T> lazyInit);

    /**
     * 执行HQL
     *
     * @param hql  HQL
     * @param args 参数
     */
    void execute(String hql, Object... args);

    /**
     * 统计HQL
     *
     * @param hql  HQL
     * @param args 参数
     * @return 统计
     */
    long count(String hql, Object... args);

    /**
     * 根据hql和params返回一个任意对象
     *
     * @param hql  HQL
     * @param args 参数
     * @return 任意对象
     */
    Object getSingle(String hql, Object... args);

    /**
     * 根据hql和params返回集合
     *
     * @param hql  HQL
     * @param args 参数
     * @return 任意对象列表
     */
    List<Object> find(String hql, Object... args);

    /**
     * 查询单个对象并返回
     *
     * @param hql  HQL
     * @param args 参数
     * @return T
     */
    T findOne(String hql, Object... args);

    /**
     * 查询列表并返回
     *
     * @param hql  HQL
     * @param args 参数
     * @return List列表
     */
    List<T> findAll(String hql, Object... args);

    /**
     * 执行原生SQL
     *
     * @param sql  SQL
     * @param args 参数
     */
    void executeBySql(String sql, Object... args);

    /**
     * 统计SQL
     *
     * @param sql  SQL
     * @param args 参数
     * @return 统计
     */
    long countBySql(String sql, Object... args);

    /**
     * 根据sql和params返回一个任意对象
     *
     * @param sql  SQL
     * @param args 参数
     * @return 任意对象
     */
    Object getSingleBySql(String sql, Object... args);

    /**
     * 根据sql和params返回集合
     *
     * @param sql  SQL
     * @param args 参数
     * @return 任意对象列表
     */
    List<Object> findBySql(String sql, Object... args);

    /**
     * 查询单个对象并返回
     *
     * @param sql  SQL
     * @param args 参数
     * @return T
     */
    T findOneBySql(String sql, Object... args);

    /**
     * 查询列表并返回
     *
     * @param sql  SQL
     * @param args 参数
     * @return List列表
     */
    List<T> findAllBySql(String sql, Object... args);
}

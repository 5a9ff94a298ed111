package com.bravara.cloud.data.mongodb.provider;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;

import java.io.Serializable;
import java.util.List;

/**
 * MONGODB 通用方法
 */
public interface IBaseProvider<T, ID extends Serializable> {

    /**
     * 创建实体
     */
    T save(T t);

    /**
     * 更新实体
     */
    T update(ID id, T t);

    /**
     * 更新实体属性
     */
    void updateByProperty(ID id, String properties, Object value);

    /**
     * 删除实体
     */
    void delete(ID id);

    /**
     * 批量删除实体
     */
    void delete(ID[] ids);

    /**
     * 获取实体总数
     */
    long count();

    /**
     * 通过 ID 获取实体
     */
    T findById(ID id);

    /**
     * 获取所有实体
     */
    List<T> findAll();

    /**
     * 获取所有实体并排序
     */
    List<T> findAll(OrderSort order);

    /**
     * 获取分页
     */
    Page<T> findByPage(Page<T> page);
}

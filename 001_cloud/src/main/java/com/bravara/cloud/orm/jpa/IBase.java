package com.bravara.cloud.orm.jpa;

import com.bravara.cloud.orm.jpa.page.Page;
import com.bravara.cloud.orm.jpa.provider.IBaseProvider;
import com.bravara.cloud.orm.jpa.specification.bean.Condition;
import com.bravara.cloud.orm.jpa.specification.bean.OrderSort;

import java.io.Serializable;
import java.util.List;

/**
 * Adds Condition-based update, delete, count and query operations to IBaseProvider. In
 * BaseService, a Condition given as the update value is read as EQ rules that assign properties.
 * The update and delete methods change every matching entity.
 */
public interface IBase<T, ID extends Serializable> extends IBaseProvider<T, ID> {

    /**
     * 根据Condition属性查找实体对象并更新
     *
     * @param id    主键
     * @param value 值
     */
    void updateByProperty(ID id, Condition value);

    /**
     * 根据Condition属性查找实体对象并更新
     *
     * @param condition 条件
     * @param value     值
     */
    void updateByProperty(Condition condition, Condition value);

    /**
     * 根据Condition属性查找实体对象并删除
     *
     * @param condition 条件
     */
    void delete(Condition condition);

    /**
     * 根据Condition查询数量
     *
     * @return 数量
     */
    Long count(Condition condition);

    /**
     * 根据Condition查询实体
     *
     * @param condition 条件
     * @return 实体对象
     */
    T findOne(Condition condition);

    /**
     * 根据Condition属性查找实体对象
     *
     * @param condition 条件
     * @return 对象集合
     */
    List<T> findAll(Condition condition);

    /**
     * 根据Condition属性查找实体对象
     *
     * @param condition 条件
     * @param sort      排序信息
     * @return 对象集合
     */
    List<T> findAll(Condition condition, OrderSort sort);

    /**
     * 根据Condition属性查找实体对象并分页
     *
     * @param condition 条件
     * @param page      分页
     * @return 分页对象
     */
    Page<T> findByPage(Condition condition, Page<T> page);
}

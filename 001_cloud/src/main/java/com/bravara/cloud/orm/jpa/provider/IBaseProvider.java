package com.bravara.cloud.orm.jpa.provider;

import com.bravara.cloud.orm.jpa.page.Page;
import com.bravara.cloud.orm.jpa.specification.bean.OrderSort;

import java.io.Serializable;
import java.util.List;

/**
 * Entity CRUD and paging for entity type T with primary key type ID, alongside the query methods
 * of ISqlProvider.
 */
public interface IBaseProvider<T, ID extends Serializable> extends ISqlProvider<T> {

    /**
     * 保存
     *
     * @param vo
     */
    T save(T vo);

    /**
     * 按属性更新数据对象
     *
     * @param id
     * @param property
     * @param value
     */
    void updateByProperty(ID id, String property, Object value);

    /**
     * 根据主键删除实体
     *
     * @param id
     */
    void delete(ID id);

    /**
     * 根据主键批量删除
     *
     * @param ids
     */
    void delete(ID[] ids);

    /**
     * 数据总数
     *
     * @return
     */
    Long count();

    /**
     * 根据主键查询实体
     *
     * @param id
     * @return
     */
    T findById(ID id);

    /**
     * 查询所有实体
     *
     * @return
     */
    List<T> findAll();

    /**
     * 查询所有实体, 按OrderSort排序
     *
     * @param sortField
     * @return
     */
    List<T> findAll(OrderSort sortField);

    /**
     * 分页查询实体
     *
     * @param myPage
     * @return
     */
    Page<T> findByPage(Page<T> myPage);
}

/*
 * Extends the provider contract with count, list and page queries, driven either by a Spring Data
 * Example or by a MongoDB Condition. BaseService implements both kinds, running Example queries
 * through the repository and Condition queries through MongoTemplate.
 */
package com.bravara.cloud.data.mongodb;

import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.mongodb.bean.Condition;
import com.bravara.cloud.data.mongodb.provider.IBaseProvider;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Example;

/**
 * 服务接口
 * <p>
 *
 * @param <T>  Bean类型
 * @param <ID> ID类型
 */
public interface IBase<T, ID extends Serializable> extends IBaseProvider<T, ID> {

    long count(Example<T> example);

    List<T> findAll(Example<T> example);

    List<T> findAll(Example<T> example, OrderSort sort);

    /**
     * In BaseService, Condition queries use the Query built by the condition.
     */
    List<T> findAll(Condition condition);

    List<T> findAll(Condition condition, OrderSort sort);

    Page<T> findByPage(Example<T> example, Page<T> page);

    Page<T> findByPage(Condition condition, Page<T> page);
}

package com.bravara.cloud.data.jpa.repository;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * MyBaseRepository repository root
 */
@NoRepositoryBean
public interface MyRepository<T, ID extends Serializable> extends JpaRepository<T, ID>,
        JpaSpecificationExecutor<T>, PagingAndSortingRepository<T, ID> {

    /**
     * 批量插入
     *
     * @param list 集合
     */
    void batchInsert(List<T> list);

    /**
     * 批量更新
     *
     * @param list 集合
     */
    void batchUpdate(List<T> list);

    /**
     * 获取最大值
     *
     * @param column column
     * @return 最大值
     */
    String max(String column);

    /**
     * 生成递增编号
     *
     * @param column column
     * @param length 长度
     * @return 递增编号
     */
    String generateCode(String column, int length);

    /**
     * 生成递增编号
     *
     * @param column column
     * @param length 长度
     * @param prefix 前缀
     * @return 递增编号
     */
    String generateCode(String column, int length, String prefix);

    /**
     * 批量更新覆盖
     *
     * @param column  column
     * @param code    更新code
     * @param newCode 新code
     */
    void batchUpdatePrefixLike(String column, String code, String newCode);
}

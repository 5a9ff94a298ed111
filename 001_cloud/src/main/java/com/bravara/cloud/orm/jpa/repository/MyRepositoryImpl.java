/*
 * Custom base repository that adds batch persistence and code generation to Spring Data's
 * SimpleJpaRepository, and keeps its own handle to the same EntityManager. The batch methods flush
 * and clear the persistence context at intervals to keep it small. generateCode reads the largest
 * existing value of a column through native SQL and returns the next value, zero-padded to a given
 * width and optionally prefixed.
 */
package com.bravara.cloud.orm.jpa.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.Table;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.util.StringUtils;

public class MyRepositoryImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements MyRepository<T, ID> {

    private final EntityManager em;

    public MyRepositoryImpl(JpaEntityInformation entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.em = entityManager;
    }

    @Override
    public void batchInsert(List<T> ts) {
        for (int i = 0; i < ts.size(); i++) {
            em.persist(ts.get(i));
            // Flushes at indexes 0, 50, 100 and so on, so the first entity is written alone and
            // later batches hold 50. Entities after the last flush wait for the transaction's own
            // flush, and each clear detaches everything persisted before it.
            if (i % 50 == 0) {
                em.flush();
                em.clear();
            }
        }
    }

    @Override
    public void batchUpdate(List<T> ts) {
        for (int i = 0; i < ts.size(); i++) {
            em.merge(ts.get(i));
            if (i % 50 == 0) {
                em.flush();
                em.clear();
            }
        }
    }

    @Override
    public String generateCode(String field, int length) {
        return generateCode(field, length, "");
    }

    @Override
    public String generateCode(String field, int length, String prefix) {
        // The table name comes from the domain class's @Table annotation.
        String tableName = (super.getDomainClass().getAnnotation(Table.class)).name();
        String sql = "select max(a." + field + ") from " + tableName + " a where 1 = 1";
        // Without a prefix, only values made entirely of digits are considered, through a
        // MySQL-style REGEXP; with a prefix, only values that start with it.
        if (StringUtils.isEmpty(prefix))
            sql += " and a." + field + " not regexp '[^0-9]'";
        else
            sql += " and a." + field + " like ?1";
        Query query = this.em.createNativeQuery(sql);
        // 前缀作为参数绑定
        if (!StringUtils.isEmpty(prefix))
            query.setParameter(1, prefix + "%");
        Object object = query.getSingleResult();
        String num = object != null ? object.toString() : null;
        // No matching rows: for length 4 and prefix "A" the result is "A0001".
        if (StringUtils.isEmpty(num)) {
            num = "1";
            for (int i = 0; i < length - 1; i++) {
                num = "0" + num;
            }
            return prefix + num;
        }
        String returnNum;
        // Example: prefix "A", length 4, max "A0041": "0041" parses to 41, becomes "42" and is
        // padded to "A0042". If the stored value is longer than prefix plus length, the else
        // branch pads to the stored digit width instead.
        if (num.length() <= length + prefix.length()) {
            num = num.replaceFirst(prefix, "");
            returnNum = String.valueOf(Integer.parseInt(num) + 1);
            int zero = length - returnNum.length();
            for (int i = 0; i < zero; i++) {
                returnNum = "0" + returnNum;
            }
            returnNum = prefix + returnNum;
        } else {
            num = num.replaceFirst(prefix, "");
            returnNum = String.valueOf(Integer.parseInt(num) + 1);
            int zero = num.length() - returnNum.length();
            for (int i = 0; i < zero; i++) {
                returnNum = "0" + returnNum;
            }
            returnNum = prefix + returnNum;
        }
        return returnNum;
    }
}

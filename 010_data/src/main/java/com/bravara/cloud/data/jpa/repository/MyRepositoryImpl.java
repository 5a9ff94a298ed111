/*
 * Extends Spring Data's SimpleJpaRepository with batched persist and merge, plus native
 * MySQL-style queries on the table named by the domain class's @Table annotation, which must
 * therefore be present. max, generateCode and batchUpdatePrefixLike pass the column through
 * checkColumn first, because the column name is concatenated into the SQL, while prefixes and
 * codes are bound as parameters.
 */
package com.bravara.cloud.data.jpa.repository;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.Table;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.util.StringUtils;

/**
 * Repository 实现
 */
public class MyRepositoryImpl<T, ID extends Serializable>
        extends SimpleJpaRepository<T, ID> implements MyRepository<T, ID> {
    private static final Logger log = LoggerFactory.getLogger(MyRepositoryImpl.class);
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final EntityManager em;

    public MyRepositoryImpl(
            JpaEntityInformation<T, ID> entityInformation,
            EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.em = entityManager;
    }

    @Override
    public void batchInsert(List<T> list) {
        // Flushes and clears whenever the index is a multiple of 50, that is after elements 0, 50,
        // 100 and so on; cleared entities become detached.
        for (int i = 0; i < list.size(); i++) {
            em.persist(list.get(i));
            if (i % 50 == 0) {
                em.flush();
                em.clear();
            }
        }
    }

    @Override
    public void batchUpdate(List<T> list) {
        for (int i = 0; i < list.size(); i++) {
            em.merge(list.get(i));
            if (i % 50 == 0) {
                em.flush();
                em.clear();
            }
        }
    }

    @Override
    public String max(String column) {
        checkColumn(column);
        String tableName = super.getDomainClass().getAnnotation(Table.class).name();
        Object code = em.createNativeQuery("select max(" + column + ") from " + tableName).getSingleResult();
        return code != null ? code.toString() : null;
    }

    @Override
    public String generateCode(String column, int length) {
        return generateCode(column, length, "");
    }

    @Override
    public String generateCode(String column, int strLen, String strSlot) {
        checkColumn(column);
        String slot = StringEscapeUtils.unescapeJava(strSlot);
        String tableName = super.getDomainClass().getAnnotation(Table.class).name();
        // Strips the prefix from each value and keeps rows starting with it, or, with no prefix,
        // rows holding only digits; sorting by numeric value then length puts the largest code
        // first.
        String query = "select replace(a." + column + ", ?1, '') as " + column +
                " from " + tableName + " a where a." + column;
        query += StringUtils.hasText(strSlot) ?
                " like ?2" :
                " not regexp '[^0-9]'";
        query += " order by cast(replace(a." + column + ", ?1, '') as unsigned) desc, char_length(replace(a." +
                column + ", ?1, '')) desc limit 1";
        log.debug(query);

        // 前缀以参数绑定，避免拼接进 SQL
        Query nativeQuery = em.createNativeQuery(query).setParameter(1, slot);
        if (StringUtils.hasText(strSlot)) {
            nativeQuery.setParameter(2, slot + "%");
        }
        List<?> rows = nativeQuery.getResultList();
        Object code = rows.isEmpty() ? null : rows.get(0);
        String str = code != null ? code.toString() : null;
        // With prefix AB and length 4, remainder 0041 parses to 41, plus one gives 42, padded to
        // AB0042. A longer remainder keeps its width, so 000123 becomes 000124; at length 2, 99
        // becomes 100 with no padding. A remainder that is not all digits makes Long.parseLong
        // throw.
        if (StringUtils.hasLength(str)) {
            str = str.replaceFirst(Pattern.quote(slot), "");
            StringBuilder returnNum = new StringBuilder(String.valueOf(Long.parseLong(str) + 1));
            int zero;
            if (str.length() <= strLen) {
                zero = strLen - returnNum.length();
            } else {
                zero = str.length() - returnNum.length();
            }

            for (int i = 0; i < zero; i++) {
                returnNum.insert(0, "0");
            }

            return slot + returnNum;
        }

        // No matching row yields 1 padded to the requested length, for example AB0001.
        return slot + String.format("%0" + strLen + "d", 1);
    }

    @Override
    public void batchUpdatePrefixLike(String column, String code, String newCode) {
        checkColumn(column);
        String tableName = super.getDomainClass().getAnnotation(Table.class).name();
        // SQL replace changes every occurrence of code in the value, not just the leading one, and
        // any % or _ in code act as LIKE wildcards.
        String query = "update " + tableName + " a set a." + column + " = replace(a." + column +
                ", ?1, ?2) where a." + column + " like ?3";
        log.debug(query);
        em.createNativeQuery(query)
                .setParameter(1, code)
                .setParameter(2, newCode)
                .setParameter(3, code + "%")
                .executeUpdate();

        // The bulk update bypasses the persistence context, so clearing drops managed copies that
        // no longer match the table.
        em.flush();
        em.clear();
    }

    /**
     * Accepts only letters, digits and underscores not starting with a digit; null or anything
     * else throws IllegalArgumentException before SQL is built.
     */
    private static void checkColumn(String column) {
        if (column == null || !COLUMN_NAME.matcher(column).matches()) {
            throw new IllegalArgumentException("Invalid column name: " + column);
        }
    }
}

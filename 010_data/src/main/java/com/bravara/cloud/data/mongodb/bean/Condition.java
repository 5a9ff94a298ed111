/*
 * Builds a Spring Data MongoDB Query by collecting Criteria through chained calls, each of which
 * appends one criterion to the shared list and returns the same instance. getQuery adds every
 * collected criterion to a new Query, so they combine as AND. The and and or methods nest another
 * Condition's criteria under a field.
 */
package com.bravara.cloud.data.mongodb.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 查询条件
 */
@Data
@Accessors(chain = true)
public class Condition implements Serializable {
    private static final long serialVersionUID = -312106093633239554L;
    /**
     * Holds the criteria in insertion order; the Lombok getter is how and and or read a nested
     * Condition's list.
     */
    private List<Criteria> criteria = new ArrayList<>();

    /**
     * 获取查询
     */
    public Query getQuery() {
        Query query = new Query();
        // A new Query is built on each call, so criteria added after one call still appear in the
        // next.
        criteria.forEach(query::addCriteria);
        return query;
    }

    /**
     * 创建查询条件
     *
     * @return Condition
     */
    public static Condition build() {
        return new Condition();
    }

    /**
     * and =
     */
    public Condition eq(String property, Object value) {
        criteria.add(Criteria.where(property).is(value));
        return this;
    }

    /**
     * and <>
     */
    public Condition ne(String property, Object value) {
        criteria.add(Criteria.where(property).ne(value));
        return this;
    }

    /**
     * and like
     */
    public Condition slike(String property, Object value) {
        // Matches values that begin with the given text: slike("name", "ab") gives "^ab.*", which
        // matches "abc" but not "cab".
        criteria.add(Criteria.where(property).regex("^" + value + ".*"));
        return this;
    }

    /**
     * and like
     */
    public Condition elike(String property, Object value) {
        // Matches values that end with the given text: "ab" gives ".*?ab$", which matches "cab".
        criteria.add(Criteria.where(property).regex(".*?" + value + "$"));
        return this;
    }

    /**
     * and like
     */
    public Condition like(String property, Object value) {
        // Matches values that contain the given text anywhere.
        criteria.add(Criteria.where(property).regex(".*?" + value + ".*"));
        return this;
    }

    /**
     * and >
     */
    public Condition gt(String property, Object value) {
        criteria.add(Criteria.where(property).gt(value));
        return this;
    }

    /**
     * and <
     */
    public Condition lt(String property, Object value) {
        criteria.add(Criteria.where(property).lt(value));
        return this;
    }

    /**
     * and >=
     */
    public Condition gte(String property, Object value) {
        criteria.add(Criteria.where(property).gte(value));
        return this;
    }

    /**
     * and <=
     */
    public Condition lte(String property, Object value) {
        criteria.add(Criteria.where(property).lte(value));
        return this;
    }

    /**
     * and between
     */
    public Condition between(String property, Object lo, Object hi) {
        // Both bounds are excluded: between("age", 18, 30) matches 19 through 29 for integers.
        criteria.add(Criteria.where(property).gt(lo).lt(hi));
        return this;
    }

    /**
     * and in
     */
    public Condition in(String property, Collection<?> values) {
        criteria.add(Criteria.where(property).in(values));
        return this;
    }

    /**
     * and not in
     */
    public Condition notIn(String property, Collection<?> values) {
        criteria.add(Criteria.where(property).nin(values));
        return this;
    }

    /**
     * and(..a..b..)
     */
    public Condition and(String property, Condition condition) {
        // The nested criteria are copied into an array at call time, so later additions to that
        // Condition are not included.
        criteria.add(Criteria.where(property).andOperator(condition.getCriteria().toArray(new Criteria[0])));
        return this;
    }

    /**
     * or(..a..b..)
     */
    public Condition or(String property, Condition condition) {
        criteria.add(Criteria.where(property).orOperator(condition.getCriteria().toArray(new Criteria[0])));
        return this;
    }
}

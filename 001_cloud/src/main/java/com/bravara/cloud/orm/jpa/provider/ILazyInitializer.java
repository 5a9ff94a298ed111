/*
 * Callback that SqlService runs on each fetched entity before returning it.
 */
package com.bravara.cloud.orm.jpa.provider;

public interface ILazyInitializer<T> {

    void init(T t);
}

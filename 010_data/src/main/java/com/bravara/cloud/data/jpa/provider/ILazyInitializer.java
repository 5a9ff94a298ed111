/*
 * Declares a single callback that initializes a given object of type T.
 */
package com.bravara.cloud.data.jpa.provider;

public interface ILazyInitializer<T> {

    void init(T t);
}

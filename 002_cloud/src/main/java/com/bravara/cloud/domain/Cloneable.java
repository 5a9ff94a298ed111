/*
 * Narrows clone to return T and also carries the JDK Cloneable marker.
 */
package com.bravara.cloud.domain;

public interface Cloneable<T> extends java.lang.Cloneable {
    T clone();
}

/*
 * Enumerates the Java value types that a generated model property can have.
 */
package com.bravara.cloud.data.jpa.generator.model;

public enum PropertyType {
    /*java类型*/
    Byte, Short, Int, Long, Boolean, Float, Double,
    String, ByteArray, Date;
}

/*
 * Serializable base type whose Jackson annotation writes the concrete class name into JSON, so
 * values read back as that subclass.
 */
package com.bravara.cloud.config.redis.bean;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class BaseClass implements Serializable {
    private static final long serialVersionUID = 6022212673059028202L;
}

package com.bravara.cloud.kit;

import lombok.Data;

import java.io.Serializable;

/**
 * Named value, stored as JSON, e.g. the environment params of a group stage ({"key":"stage","value":"test"}).
 */
@Data
public class KeyValue implements Serializable {
    private static final long serialVersionUID = 3467211418455346791L;
    private String key;
    private Object value;
}

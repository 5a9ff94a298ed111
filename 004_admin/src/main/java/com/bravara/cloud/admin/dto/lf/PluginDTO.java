/*
 * Serializable description of one plugin: its name, class, order, and start-up and active flags.
 * The fluent Lombok accessors are named like the fields, so name() reads a value and name(value)
 * sets it.
 */
package com.bravara.cloud.admin.dto.lf;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class PluginDTO implements Serializable {
    private static final long serialVersionUID = -5773200313492821348L;

    private String name;
    private boolean loadOnStartup;
    private int order;
    private String cls;
    private boolean isActivited;
}

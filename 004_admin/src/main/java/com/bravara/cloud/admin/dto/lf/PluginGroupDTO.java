/*
 * Named group of PluginDTO entries. The plugins list starts empty, and the fluent setters return
 * this, so calls can be chained.
 */
package com.bravara.cloud.admin.dto.lf;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class PluginGroupDTO implements Serializable {
    private static final long serialVersionUID = 2669777147267623517L;

    private String name;
    private List<PluginDTO> plugins = new ArrayList<>();
}

/*
 * Tree node DTO with id, sn, name and icon, whose setters chain.
 */
package com.bravara.cloud.dto.tree;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 树节点
 */
@Data
@Accessors(chain = true)
public class TreeNodeDTO implements Serializable {
    private static final long serialVersionUID = 7419262163428436301L;

    private String id;
    private String sn;
    private String name;
    private String icon;
}

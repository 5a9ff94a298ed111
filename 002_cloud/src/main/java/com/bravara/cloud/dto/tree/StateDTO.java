/*
 * Holds five boolean display flags for a tree node, each false until set, with chained setters and
 * generated equals, hashCode and toString.
 */
package com.bravara.cloud.dto.tree;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 树状状态
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class StateDTO implements Serializable {
	private static final long serialVersionUID = -851603384950177841L;
	private boolean selected;
	private boolean opened;
	private boolean disabled;
	private boolean checked;
	private boolean undetermined;
}

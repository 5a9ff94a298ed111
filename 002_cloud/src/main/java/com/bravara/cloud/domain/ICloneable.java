package com.bravara.cloud.domain;

/**
 * 可克隆对象
 * <p>
 * 深拷贝：见CloneableBase
 */
public interface ICloneable extends Cloneable {

    /**
     * @return 返回clone对象
     */
    Object clone();
}

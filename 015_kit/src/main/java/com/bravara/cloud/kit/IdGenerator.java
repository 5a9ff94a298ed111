package com.bravara.cloud.kit;

/**
 * Implementations return the next identifier as a string.
 */
public interface IdGenerator {
    /**
     * Return the Next Id
     *
     * @return -
     */
    String nextId();
}

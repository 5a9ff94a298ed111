package com.bravara.cloud.api.sdk.core.enums;

/**
 * Define http request scheme.
 */
public enum Scheme {
    /**
     * name() gives the upper-case form, not the lower-case URL scheme text.
     */
    HTTP, HTTPS
}

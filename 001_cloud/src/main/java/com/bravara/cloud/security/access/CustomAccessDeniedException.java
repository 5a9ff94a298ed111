/*
 * Spring Security AccessDeniedException subtype that only passes its message through to the parent
 * constructor.
 */
package com.bravara.cloud.security.access;

import org.springframework.security.access.AccessDeniedException;

public class CustomAccessDeniedException extends AccessDeniedException {
    private static final long serialVersionUID = -7673776893098680403L;

    public CustomAccessDeniedException(String msg) {
        super(msg);
    }
}

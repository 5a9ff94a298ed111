/*
 * Extends Spring's commons multipart resolver so that multipart bodies are parsed on PUT requests
 * as well as POST.
 */
package com.bravara.cloud.core.web.resolver;

import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Supports multipart in both POST AND PUT Method Requests
 */
public class PutAwareCommonsMultipartResolver extends CommonsMultipartResolver {
    private final static String MULTIPART = "multipart/";

    public static boolean isMultipartContent(HttpServletRequest request) {
        List<String> methods = Lists.newArrayList("POST", "PUT");
        // The method is upper-cased and the content type lower-cased, so "put" with
        // "Multipart/Form-Data; boundary=x" passes, while PATCH or a missing content type returns
        // false.
        return methods.contains(request.getMethod().toUpperCase()) &&
                request.getContentType() != null && request.getContentType().toLowerCase().startsWith(MULTIPART);
    }

    @Override
    public boolean isMultipart(HttpServletRequest request) {
        return request != null && isMultipartContent(request);
    }
}

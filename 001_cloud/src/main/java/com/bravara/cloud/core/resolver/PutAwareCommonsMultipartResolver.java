/*
 * Widens Commons multipart detection so that PUT requests, and not only POST, are parsed as file
 * uploads. A request counts as multipart when its method, compared in upper case, is POST or PUT
 * and its content type, compared in lower case, starts with "multipart/". A request with no
 * content type is never multipart.
 */
package com.bravara.cloud.core.resolver;

import com.google.common.collect.Lists;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.lang.NonNull;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 让PUT请求支持文件上传
 */
public class PutAwareCommonsMultipartResolver extends CommonsMultipartResolver {
    private static final String MULTIPART = "multipart/";

    public static boolean isMultipartContent(HttpServletRequest request) {
        return Lists.newArrayList(HttpMethod.POST.name(), HttpMethod.PUT.name()).contains(request.getMethod().toUpperCase()) &&
                Objects.nonNull(request.getContentType()) &&
                request.getContentType().toLowerCase().startsWith(MULTIPART);
    }

    @Override
    public boolean isMultipart(@NonNull HttpServletRequest request) {
        // Overrides the parent check so that Spring's multipart handling uses the POST-or-PUT rule
        // above.
        return isMultipartContent(request);
    }
}

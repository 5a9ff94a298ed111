/*
 * Spring AOP aspect that guards methods annotated with HasAuthorize or HasRole. Before the method
 * runs, it reads the annotation's logical mode and values and asks SecurityUtils whether the
 * current user holds the required authorities or roles. A failing check throws
 * AccessDeniedException and the method is never invoked; a passing check proceeds and returns the
 * method's result unchanged.
 */
package com.bravara.cloud.core.aspectj;

import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.HasRole;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Registered only when the AspectJ and auto-proxy classes are on the classpath and the
 * security.oauth2.client.client-id property is set; without that property no check runs.
 */
@Aspect
@Component
@ConditionalOnClass(name = {"org.aspectj.lang.annotation.Aspect", "org.springframework.context.annotation.EnableAspectJAutoProxy"})
@ConditionalOnProperty("security.oauth2.client.client-id")
public class AuthorizeAspectj {

    @Pointcut("@annotation(com.bravara.cloud.core.annotation.HasAuthorize)")
    public void authAspect() {
    }

    @Pointcut("@annotation(com.bravara.cloud.core.annotation.HasRole)")
    public void roleAspect() {
    }

    @Around("authAspect()")
    public Object doPermissionsAround(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        // The annotation is read from the signature's method; if it comes back null, the empty
        // Optional is treated like a failed check and throws before proceed.
        Optional.ofNullable(signature.getMethod().getAnnotation(HasAuthorize.class))
                .filter(hasAuthorize -> SecurityUtils.hasSystemAuthorize(hasAuthorize.logical(), hasAuthorize.value()))
                .orElseThrow(() -> new AccessDeniedException("Unauthorized"));
        // Reached only after the check passes; exceptions from the target method propagate as they
        // are.
        return pjp.proceed();
    }

    @Around("roleAspect()")
    public Object doRolesAround(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        // Same flow as the authority check, but the values are matched against system roles.
        Optional.ofNullable(signature.getMethod().getAnnotation(HasRole.class))
                .filter(hasRole -> SecurityUtils.hasSystemRole(hasRole.logical(), hasRole.value()))
                .orElseThrow(() -> new AccessDeniedException("Unauthorized"));
        return pjp.proceed();
    }
}

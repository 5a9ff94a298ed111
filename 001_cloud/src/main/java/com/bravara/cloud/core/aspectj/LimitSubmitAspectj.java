/*
 * Rejects repeated submissions of methods annotated with LimitSubmit by taking a Redis lock keyed
 * on app, user, servlet path and the request signature header. A token is built only when there is
 * a current web request carrying that header. The lock is requested for the annotation's
 * expireTime, and if it cannot be taken the call fails with a ClientException before the method
 * runs. Nothing here releases the lock after the method returns.
 */
package com.bravara.cloud.core.aspectj;

import com.bravara.cloud.cache.provider.RedisLock;
import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Aspect
@Component
@ConditionalOnClass(name = {
        "org.aspectj.lang.annotation.Aspect",
        "org.springframework.context.annotation.EnableAspectJAutoProxy",
        "javax.servlet.http.HttpServletRequest"})
public class LimitSubmitAspectj {
    private static final Logger log = LoggerFactory.getLogger(LimitSubmitAspectj.class);
    // Built in the constructor from the injected RedisTemplate rather than injected as a bean.
    private final RedisLock redisLock;

    @Autowired
    public LimitSubmitAspectj(RedisTemplate<String, String> redisTemplate) {
        this.redisLock = new RedisLock(redisTemplate);
    }

    @Pointcut("@annotation(com.bravara.cloud.core.annotation.LimitSubmit)")
    public void aspect() {
    }

    @Around("aspect()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Optional.ofNullable(signature.getMethod().getAnnotation(LimitSubmit.class))
                .ifPresent(limitSubmit -> Optional.ofNullable(WebContext.getRequest())
                        .map(this::generateToken)
                        .filter(StringUtils::isNoneBlank)
                        .ifPresent(token -> {
                            log.debug("Submit token [{}]", token);
                            int expireTime = limitSubmit.expireTime();
                            // The lock value comes from getLockValue with the same expireTime; a
                            // false result from lock rejects the call with the message 请求过于频繁.
                            if (!redisLock.lock(token, redisLock.getLockValue(expireTime), expireTime))
                                throw new ClientException("请求过于频繁");
                        })
                );

        // Reached when no limit applies or the lock was taken.
        return pjp.proceed();
    }

    // Token layout is bravara:token:<app>:<user>:<servlet path>:<signature>, e.g.
    // bravara:token:shop:user1:/order/save:abc123; an empty string when the header is missing.
    private String generateToken(HttpServletRequest request) {
        // The header value decides whether any token exists at all; when it is absent the whole
        // chain yields the empty string.
        return Optional.ofNullable(request.getHeader(SdkConstants.X_CA_SIGNATURE))
                .map(String::valueOf)
                .map(sign -> "bravara:token"
                        .concat(":").concat(ApplicationComponents.appName())
                        .concat(":").concat(SecurityUtils.getUsername())
                        .concat(":").concat(request.getServletPath())
                        .concat(":").concat(sign)
                ).orElse("");
    }
}

/*
 * Sends an operation log message to a stream for methods annotated with Log. Before the call it
 * stores the current request through LogUitls. On normal return it builds a LogMessage from the
 * annotation, the current user, the declaring class and the request's client details. Any message
 * object LogUitls holds overrides content and level. The message is sent through the
 * LogStreamClient output and the stored request is cleared. When the method throws, nothing is
 * sent and the stored request is only cleared.
 */
package com.bravara.cloud.core.aspectj;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.dto.message.LogMessage;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.message.LogStreamClient;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.stereotype.Component;

@Aspect
@Component
@ConditionalOnClass(name = {
        "org.aspectj.lang.annotation.Aspect",
        "org.springframework.context.annotation.EnableAspectJAutoProxy",
        "javax.servlet.http.HttpServletRequest",
        "org.springframework.messaging.Message"})
@EnableBinding(LogStreamClient.class)
public class LogAspectj {

    @Pointcut("@annotation(com.bravara.cloud.core.annotation.Log)")
    public void lgAspect() {
    }

    @Before("lgAspect()")
    public void doBefore() {
        // Skipped outside a web request, so nothing is stored for that call.
        Optional.ofNullable(WebContext.getRequest()).ifPresent(LogUitls::putRequest);
    }

    @AfterThrowing(pointcut = "lgAspect()")
    public void doAfterThrowing() {
        // Clears what doBefore stored even though no log message is sent on failure.
        LogUitls.removeRequest();
    }

    @AfterReturning(pointcut = "lgAspect()")
    public void doAfterReturning(JoinPoint jp) {
        MethodSignature signature = (MethodSignature) jp.getSignature();
        Optional.ofNullable(signature.getMethod().getAnnotation(Log.class))
                .ifPresent(log -> Optional.ofNullable(WebContext.getRequest())
                        .ifPresent(request -> {
                            LogMessage logMessage = new LogMessage()
                                    .setModule(log.name())
                                    .setUser(SecurityUtils.getUsername())
                                    .setSource(signature.getMethod().getDeclaringClass().getSimpleName())
                                    .setIp(HttpKit.getIpAddr(request))
                                    .setBrowser(HttpKit.getBrowser(request))
                                    .setPlatform(HttpKit.getPlatform(request));
                            // Content and level from LogUitls.getArgs take precedence; the
                            // annotation's content and level are used only when getArgs returns
                            // null.
                            Optional.ofNullable(LogUitls.getArgs())
                                    .map(messageObject -> logMessage
                                            .setContent(messageObject.getContent())
                                            .setLevel(messageObject.getLevel())
                                    )
                                    .orElseGet(() -> {
                                        logMessage.setContent(log.content());
                                        // DEBUG maps to 2 and INFO to 1; for any other level this
                                        // code leaves the message level unset.
                                        if (log.level() == Log.Level.DEBUG) logMessage.setLevel(2);
                                        else if (log.level() == Log.Level.INFO) logMessage.setLevel(1);
                                        return logMessage;
                                    });

                            // The send runs inside the advice, after the method has returned and
                            // before control goes back to the caller.
                            ApplicationComponents.getLogStreamClient().logStreamOutput().send(logMessage.toMessage());
                        }));
        // Runs even when no annotation or request was found, so every normal return clears the
        // stored request.
        LogUitls.removeRequest();
    }
}

package com.bravara.cloud.account.aop;

import com.bravara.cloud.account.aop.annotation.RefreshUserRes;
import com.bravara.cloud.account.service.IResource;
import com.bravara.cloud.account.service.IUser;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.helpers.UserResCacheHelper;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.hibernate.Hibernate;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Aspect
@Order
@Component
public class UserResRefreshAspectj {

    @Resource
    private IUser userService;
    @Resource
    private IResource resourceService;

    @Before("@annotation(refreshUserRes)")
    public void doBefore(JoinPoint jp, RefreshUserRes refreshUserRes) throws Throwable {
        // Binds the join point so the expressions in both the before and after advice can be
        // evaluated. The after advice removes the binding again.
        SpELContext.putContext(this.getClass(), jp);

        // Removal runs before the annotated method, so the lookups see users, groups and roles as
        // they stand before the method changes them.
        if (RefreshUserRes.Type.REMOVE.equals(refreshUserRes.type())) {
            String id = warpEl(refreshUserRes.value());
            switch (refreshUserRes.property()) {
                case USER_ID:
                    Optional.ofNullable(userService.findById(id)).ifPresent(this::removeResource);
                    break;
                case GROUP_ID:
                    userService.findAll(Condition.build().eq("groups.id", id)).forEach(this::removeResource);
                    break;
                case ROLE_ID:
                    this.removeResourceByRole(id);
                    break;
                case RESOURCE_ID:
                    // Makes the lookup load the resource's roles, so getRoles() below is filled
                    // when findById returns.
                    resourceService.setLazyInitializer(resource -> Hibernate.initialize(resource.getRoles()));
                    // Drops the cache entry of every user of every role that holds this resource.
                    Optional.ofNullable(resourceService.findById(id))
                            .ifPresent(resource -> resource.getRoles().forEach(role -> this.removeResourceByRole(role.getId())));
                    break;
            }
        }
    }

    /**
     * On an exception only the expression binding is cleared here.
     */
    @AfterThrowing("@annotation(refreshUserRes)")
    public void doAfterThrowing(RefreshUserRes refreshUserRes) {
        SpELContext.removeContext();
    }

    @AfterReturning("@annotation(refreshUserRes)")
    public void doAfterReturning(RefreshUserRes refreshUserRes) {
        if (RefreshUserRes.Type.UPDATE.equals(refreshUserRes.type())) {
            String id = warpEl(refreshUserRes.value());
            // An empty expression, or one that evaluates to empty, reloads nothing.
            if (StringUtils.isEmpty(id)) return;
            switch (refreshUserRes.property()) {
                case USER_ID:
                    Optional.ofNullable(userService.findById(id)).ifPresent(this::loadResource);
                    break;
                case GROUP_ID:
                    Optional.ofNullable(userService.findAll(Condition.build().eq("groups.id", id)))
                            .filter(CollectionUtils::isNotEmpty)
                            .ifPresent(users -> users.forEach(this::loadResource));
                    break;
                case ROLE_ID:
                    this.loadResourceByRole(id);
                    break;
                case USER_IDENTIFIER:
                    // Here the value is resolved through findSystemUser rather than by id.
                    Optional.ofNullable(userService.findSystemUser(id)).ifPresent(this::loadResource);
                    break;
            }
        }
        // 结尾处执行，EL表达式保存的内容才不会过期
        SpELContext.removeContext();
    }

    /**
     * A null or blank expression is returned as is, without being parsed.
     */
    private static String warpEl(String el) {
        return StringUtils.hasText(el) ? SpELContext.parserEl(el) : el;
    }

    private void loadResourceByRole(String roleId) {
        Optional.ofNullable(userService.findAll(Condition.build().eq("userRoles.role.id", roleId)))
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(users -> users.forEach(this::loadResource));
    }

    /**
     * Cache entries are keyed by username. A disabled user's entry is dropped instead of being
     * reloaded.
     */
    private void loadResource(User user) {
        if (user.isEnabled())
            UserResCacheHelper.put(user.getUsername(), userService.loadResources(user.getId()).getResources());
        else
            this.removeResource(user);
    }

    private void removeResourceByRole(String roleId) {
        Optional.ofNullable(userService.findAll(Condition.build().eq("userRoles.role.id", roleId)))
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(users -> users.forEach(this::removeResource));
    }

    private void removeResource(User user) {
        UserResCacheHelper.remove(user.getUsername());
    }
}

/*
 * At startup, loads every user whose sign type is USERNAME and puts each one's resources from
 * userService.loadResources into UserResCacheHelper under the username. Runs once per start as a
 * Spring Boot CommandLineRunner.
 */
package com.bravara.cloud.account.support;

import com.bravara.cloud.account.service.IUser;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.helpers.UserResCacheHelper;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 运行时执行把user资源写入缓存
 */
@Component
public class UserCacheRunner implements CommandLineRunner {

    @Resource
    private IUser userService;

    @Override
    public void run(String... args) {
        userService.findBySignType(SignType.USERNAME)
                .forEach(user -> UserResCacheHelper.put(user.getUsername(),
                        userService.loadResources(user.getId()).getResources()));
    }
}

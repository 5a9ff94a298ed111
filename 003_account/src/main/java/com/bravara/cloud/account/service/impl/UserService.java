/*
 * User service that prepares users before saving them: it fills the username, adds a default
 * login, keeps stored groups and logins on edit, and hashes plaintext passwords. It also deletes
 * users together with their group memberships, finds users by login, loads the resources their
 * roles grant, and pages users with chosen usernames first.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.account.repository.UserRepository;
import com.bravara.cloud.account.service.IResource;
import com.bravara.cloud.account.service.IUser;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.account.UserAuth;
import com.bravara.cloud.domain.enums.SignType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.persistence.criteria.Order;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class UserService extends BaseService<User, String> implements IUser {
    /**
     * Matches a bcrypt hash: $2$, $2a$, $2b$ or $2y$, two cost digits, then 53 characters. A
     * password already in that form is not hashed a second time.
     */
    private static final Pattern BCRYPT = Pattern.compile("^\\$2[aby]?\\$\\d\\d\\$[./0-9A-Za-z]{53}$");

    @Resource
    private UserRepository repository;
    @Resource
    private IResource resourceService;
    @Resource
    private PasswordEncoder passwordEncoder;

    /**
     * 注册只带登录标识，用户名取自登录标识；后台新建用户只带用户名，补用户名登录方式；修改时分组不变(由分组接口维护)，
     * 未带登录方式则保留原有的；JSON 传入的登录方式关联到用户；明文密码加密保存
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public User save(User user) {
        // When username is empty there must be at least one userAuth, or get(0) fails.
        if (StringUtils.isEmpty(user.getUsername())) user.setUsername(user.getUserAuths().get(0).getIdentifier());
        if (user.isNew()) {
            if (CollectionUtils.isEmpty(user.getUserAuths())) user.setUserAuths(new ArrayList<>())
                    .addUserAuth(new UserAuth().setIdentifier(user.getUsername()).setSignType(SignType.USERNAME));
        } else {
            // Groups always come from the stored row, so any group changes sent here are dropped.
            User stored = findById(user.getId());
            user.setGroups(stored.getGroups());
            if (CollectionUtils.isEmpty(user.getUserAuths())) user.setUserAuths(stored.getUserAuths());
        }
        // Sets each login's back-link to this user, which a login built from JSON lacks.
        user.getUserAuths().forEach(userAuth -> userAuth.setUser(user));
        // Password must not be null; e.g. a stored hash passes through unchanged, while plain text
        // is encoded.
        if (!BCRYPT.matcher(user.getPassword()).matches()) user.setPassword(passwordEncoder.encode(user.getPassword()));
        return super.save(user);
    }

    /**
     * 先移出所在分组(sy_group_user 由分组一方保存)
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Runs before super.delete, so no membership rows still name the user when it is removed.
        executeBySql("delete from sy_group_user where user_id = ?", id);
        super.delete(id);
    }

    @Override
    public User findSystemUser(String identifier) {
        // Only username, mobile and email logins match; distinct keeps a user found through
        // several logins from appearing twice.
        return findOne(Condition.build().eq("userAuths.identifier", identifier)
                .in("userAuths.signType", Arrays.asList(SignType.USERNAME.name(), SignType.MOBILE.name(), SignType.EMAIL.name()))
                .distinct());
    }

    /**
     * 用户及其分组的角色所授权的资源(平铺列表)
     */
    @Override
    public User loadResources(String userId) {
        User user = findById(userId);
        return user.setResources(resourceService.loadResources(new LinkedHashSet<>(User.enhanceRole.apply(user))));
    }

    @Override
    public List<User> findBySignType(SignType signType) {
        return findAll(Condition.build().eq("userAuths.signType", signType).distinct());
    }

    /**
     * 指定用户名的用户排在前面，关键字匹配用户名或姓名
     */
    @Override
    public Page<User> findPageByUsers(Page<User> page, Set<String> users, String filter) {
        Pageable pageable = Page.createPageable(page);
        org.springframework.data.domain.Page<User> data = repository.findAll((root, query, cb) -> {
            // Spring Data runs this specification again for the count query, whose result type is
            // Long; ordering is added only to the data query.
            if (!Long.class.equals(query.getResultType())) {
                List<Order> orders = new ArrayList<>();
                if (!users.isEmpty())
                    orders.add(cb.asc(cb.selectCase().when(root.get("username").in(users), 0).otherwise(1)));
                orders.addAll(QueryUtils.toOrders(pageable.getSort(), root, cb));
                query.orderBy(orders);
            }
            // An empty filter gives cb.conjunction(), which matches every user; e.g. filter li
            // matches any username or real name containing li.
            return StringUtils.hasText(filter) ? cb.or(cb.like(root.get("username"), "%" + filter + "%"),
                    cb.like(root.get("realName"), "%" + filter + "%")) : cb.conjunction();
        }, PageRequest.of(pageable.getPageNumber(), pageable.getPageSize()));
        Page.injectPageProperties(page, data);
        return page;
    }
}

/*
 * Resource service that turns a set of roles into the flat, ordered list of enabled resources they
 * grant, each a copy carrying only the buttons and columns that one of the given roles holds.
 * executeSort is not supported.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.account.service.IResource;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.account.Resource;
import com.bravara.cloud.domain.account.ResourceButton;
import com.bravara.cloud.domain.account.ResourceColumn;
import com.bravara.cloud.domain.account.Role;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ResourceService extends BaseService<Resource, String> implements IResource {

    /**
     * 角色启用的资源，按钮、列表列只留角色授权的(sy_role_res_btn / sy_role_res_column)。
     * 列表平铺不成树：权限校验(SecurityUtils.hasSystemBtn)只查列表本层。
     */
    @Override
    public List<Resource> loadResources(Set<Role> roles) {
        // Button and column grants are matched against these ids, so grants are unioned over all
        // the given roles; an empty role set yields an empty list.
        Set<String> roleIds = roles.stream().map(IdEntity::getId).collect(Collectors.toSet());
        // A resource shared by several roles appears once, and the first one seen is kept.
        Map<String, Resource> resources = roles.stream().flatMap(role -> role.getResources().stream())
                .filter(Resource::isEnabled)
                .collect(Collectors.toMap(IdEntity::getId, Function.identity(), (a, b) -> a));
        return resources.values().stream()
                .sorted(Comparator.comparing(Resource::getLocation, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(res -> {
                    // The filtered lists are set on this new object rather than on the resource
                    // reached through the roles.
                    Resource copy = BeanConvertKit.convert(res, Resource.class, "roles", "buttons", "columns", "children");
                    // A button stays if any of its grant rows names one of the roles; e.g. roles
                    // r1 and r2 keep a button granted to r2 and drop one granted only to r3. A
                    // kept button is rebuilt with just its id, code, name and location, and
                    // columns follow the same rule.
                    copy.setButtons(res.getButtons().stream()
                            .filter(btn -> btn.getRrbs().stream().anyMatch(rrb -> roleIds.contains(rrb.getRoleId())))
                            .map(btn -> ResourceButton.builder().id(btn.getId()).code(btn.getCode()).name(btn.getName())
                                    .location(btn.getLocation()).build())
                            .collect(Collectors.toList()));
                    copy.setColumns(res.getColumns().stream()
                            .filter(col -> col.getRrcs().stream().anyMatch(rrc -> roleIds.contains(rrc.getRoleId())))
                            .map(col -> ResourceColumn.builder().id(col.getId()).code(col.getCode()).name(col.getName())
                                    .location(col.getLocation()).build())
                            .collect(Collectors.toList()));
                    return copy;
                }).collect(Collectors.toList());
    }

    /**
     * 无调用方(仓库中没有资源管理控制器)
     */
    @Override
    public void executeSort(String sort) {
        throw new UnsupportedOperationException("executeSort");
    }
}

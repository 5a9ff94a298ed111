/*
 * Extends the generic IBase contract for User with String keys, adding lookups by system or sign
 * type, resource loading for one id, and a page query filtered by group ids and name.
 */
package com.bravara.cloud.service.account;

import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.enums.SignType;

import java.util.List;
import java.util.Set;

public interface IUser extends IBase<User, String> {
    User findSystemUser(String system);

    User loadResources(String id);

    List<User> findBySignType(SignType type);

    Page<User> findPageByUsers(Page<User> page, Set<String> groupIds, String name);
}

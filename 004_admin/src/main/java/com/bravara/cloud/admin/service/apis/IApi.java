/*
 * Api operations beyond IBase, implemented by ApiService: a bulk authorized flag update,
 * republishing every enabled copy to the route cache, and an id-filtered page query.
 */
package com.bravara.cloud.admin.service.apis;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.dto.api.ApiPageDTO;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.IBase;

import java.util.Set;

public interface IApi extends IBase<Api, String> {
    void updateAuthorized(boolean authorized, Set<String> ids);

    boolean publishAllByPage();

    Page<Api> findPageByIds(ApiPageDTO<Api> apiPage);
}

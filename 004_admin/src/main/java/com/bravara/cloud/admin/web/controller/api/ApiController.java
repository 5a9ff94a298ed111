/*
 * REST controller under /api/v1/apis that pages API definitions. It limits the page to the API ids
 * in a given list of client grants and passes the query to the IApi service.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.dto.api.ApiPageDTO;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.domain.oauth2.ClientDetailApi;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>API定义</p>
 */
@RestController
@RequestMapping("/api/v1/apis")
public class ApiController {
    @Resource
    private IApi apiService;

    /**
     * 已发布API分页列表: 限于所给授权的API
     */
    public Page list(Page<Api> page, List<ClientDetailApi> apis) {
        // The grants are reduced to a set of API ids, so two grants of one API in different stages
        // count once; an empty grant list gives an empty set.
        ApiPageDTO<Api> apiPage = new ApiPageDTO<Api>()
                .setSelectedApis(apis.stream().map(ClientDetailApi::getApiId).collect(Collectors.toSet()));
        // Copies paging and ordering from the incoming page, since ApiPageDTO carries them
        // alongside the selection.
        apiPage.setPageNumber(page.getPageNumber()).setPageSize(page.getPageSize())
                .setOrderField(page.getOrderField()).setOrderDirection(page.getOrderDirection());
        // Whatever page the service returns goes back to the caller unchanged.
        return apiService.findPageByIds(apiPage);
    }
}

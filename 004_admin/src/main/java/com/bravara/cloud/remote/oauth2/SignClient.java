/*
 * Feign client for the authorization service's client registry, served as "uaa" under /uaa and
 * using the ClientAuthConfiguration settings. It covers reading, paging, saving and deleting
 * client apps, changing a secret, granting and revoking APIs per stage, and binding a user. Every
 * request is declared as JSON through the class-level header.
 */
package com.bravara.cloud.remote.oauth2;

import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.domain.oauth2.ClientDetail;
import com.bravara.cloud.domain.oauth2.ClientDetailApi;
import com.bravara.cloud.feign.ClientAuthConfiguration;

import java.util.List;

import feign.Headers;
import feign.Param;
import feign.RequestLine;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * 授权服务的客户端(应用)注册: 应用、密钥、授权API与绑定用户; 以 client_credentials 令牌调用
 */
@FeignClient(name = "uaa", path = "/uaa", configuration = ClientAuthConfiguration.class)
@Headers("Content-Type: application/json")
public interface SignClient {
    /**
     * Reads one app by its id.
     */
    @RequestLine("GET /clients/{id}")
    ClientDetail findOne(@Param("id") String id);

    /**
     * 分页列表, username 不为空时仅列出绑定该用户的应用
     */
    @RequestLine("POST /clients/data?username={username}")
    Page<ClientDetail> data(Page<ClientDetail> page, @Param("username") String username);

    /**
     * Saves the app given in the request body and returns the stored record.
     */
    @RequestLine("POST /clients")
    ClientDetail save(ClientDetail clientDetail);

    /**
     * The new secret goes in the query string, not in the body.
     */
    @RequestLine("PUT /clients/{id}/secret?clientSecret={clientSecret}")
    void updateClientSecret(@Param("id") String id, @Param("clientSecret") String clientSecret);

    /**
     * Deletes the app with this id.
     */
    @RequestLine("DELETE /clients/{id}")
    void delete(@Param("id") String id);

    /**
     * 授权API: 替换应用在该环境的授权
     */
    @RequestLine("POST /clients/{id}/apis?stage={stage}")
    void bindApi(@Param("id") String id, @Param("stage") Stage stage, List<String> apiIds);

    /**
     * Revokes exactly the grants listed; each ClientDetailApi names a stage and an API.
     */
    @RequestLine("POST /clients/{id}/apis/unbind")
    void unBindApi(@Param("id") String id, List<ClientDetailApi> clientDetailApis);

    /**
     * Binds one username to the app; paging with that username then lists the app.
     */
    @RequestLine("POST /clients/{id}/user?username={username}")
    void bindUser(@Param("id") String id, @Param("username") String username);
}

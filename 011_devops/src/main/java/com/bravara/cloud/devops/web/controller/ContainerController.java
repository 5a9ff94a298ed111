/*
 * REST endpoints that forward to the Docker Engine HTTP API: list fetches all containers,
 * including stopped ones, and exec posts one operation to one container. Each request uses the
 * dockerApi query parameter when it has text, otherwise the docker-api property, and carries a
 * Basic auth header.
 */
package com.bravara.cloud.devops.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.security.AuthUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("DevOps服务")
@RestController
@RequestMapping("/api/v1/container")
public class ContainerController {
    @Value("${docker-api}")
    private String defaultDockerApi;

    @ApiDoc(name = "容器列表", params = {@Param(name = "dockerApi", description = "docker api地址")})
    @HasAuthorize("OPS_CONTAINER:btnView")
    @GetMapping
    public JsonNode list(String dockerApi) {
        // Returns Docker's JSON array as it arrives, with no wrapping.
        return OKHttpClient.getInstance().invoke(new ClientRequest()
                .method(HttpMethod.GET)
                .headers(AuthUtils.getBasicAuthHeader())
                .path((StringUtils.hasText(dockerApi) ? dockerApi : defaultDockerApi) + "/containers/json?all=1")
        ).getJsonNode();
    }

    @ApiDoc(name = "容器执行", params = {
            @Param(name = "name", description = "容器名称", position = ParamPosition.PATH),
            @Param(name = "opt", description = "操作命令", position = ParamPosition.PATH),
            @Param(name = "dockerApi", description = "docker api地址")
    })
    @HasAuthorize("OPS_CONTAINER:btnRun")
    @Log(name = "容器管理")
    @PostMapping("/{name}/{opt}")
    public JsonNode exec(@PathVariable String name, @PathVariable String opt, String dockerApi) {
        // Name and opt go into the path unencoded: name "web" and opt "restart" post to
        // {api}/containers/web/restart.
        ClientResponse response = OKHttpClient.getInstance().invoke(new ClientRequest()
                .method(HttpMethod.POST)
                .headers(AuthUtils.getBasicAuthHeader())
                .path((StringUtils.hasText(dockerApi) ? dockerApi : defaultDockerApi) + "/containers/" + name + "/" + opt)
        );
        // The audit text is recorded before the outcome is known, so it appears for failed
        // operations too.
        LogUitls.putArgs(LogMessageObject.Info(String.format("容器[%s]执行 %s 操作", name, opt)));
        // Docker's refusal (no such container, wrong state) carries a message; 304 (already so) carries none
        if (!response.isSuccessful() && StringUtils.hasText(response.getMessage()))
            return WebResult.error(response.getStatusCode(), response.getMessage());
        // Every other outcome, including failures without a message, is reported as success.
        return WebResult.success();
    }
}

/*
 * Serializable route description that pairs an HTTP method and URL with the parameters the route
 * accepts. It uses the ParameterDTO from its own gateway package.
 */
package com.bravara.cloud.dto.gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpMethod;

/**
 * 网关路由
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiRouteDTO implements Serializable {
    private static final long serialVersionUID = 5896435952084505645L;
    private HttpMethod httpMethod;               // 请求方式
    private String url;                          // URL地址
    /**
     * Routes made by the builder start with their own empty parameter list, but the all-args
     * constructor can still set it to null.
     */
    @Builder.Default
    private List<ParameterDTO> routeParams = new ArrayList<>();   // 路由参数
}

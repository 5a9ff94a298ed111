/*
 * Answers an API call with generated mock data instead of calling a backend. A mock rule is built
 * from the API's declared response parameters, data is generated from that rule, and the result is
 * wrapped in a success response.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import com.bravara.cloud.core.mock.provider.MockDataProvider;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.gateway.filters.route.RouteCommand;
import com.bravara.cloud.kit.http.ClientResponse;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Mock处理
 */
@Slf4j
public class MockRouteProxy implements RouteCommand {
    private BaseApi api;

    @Builder
    MockRouteProxy(BaseApi api) {
        this.api = api;
    }

    @Override
    public ClientResponse execute() {
        // 构造mock数据结构模板，根据模板生成模拟数据
        List<ParameterDTO> responseParams = api.getResponseParams();
        // Without declared response parameters there is no template, so an error response is
        // returned before any generation.
        if (CollectionUtils.isEmpty(responseParams)) {
            return ClientResponse.error("The interface provider does not set the return parameter");
        }
        String mockRule = MockDataProvider.buildMockRule(new StringBuilder(), api.getResponseParams());
        log.debug("Mock rule: {}", mockRule);
        String mockData = MockDataProvider.generateData(mockRule);
        // Null or blank generated data gives an error response instead of an empty success.
        return Optional.ofNullable(mockData).filter(StringUtils::hasText)
                .map(ClientResponse::success)
                .orElse(ClientResponse.error("Mock data occurrence exception"));
    }
}

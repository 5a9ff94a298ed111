/*
 * Answers a gateway API call with generated mock data instead of forwarding it. `route` rejects
 * APIs without response parameters. Otherwise `buildMockRule` walks the response parameter tree
 * recursively into one JSON-like rule string, and `MockDataProvider.generateData` turns that rule
 * into data; null or blank output becomes an error result. Array parameters carry their rule after
 * the property name, nested parameters recurse into the same builder, and leaf parameters become
 * quoted rules or RegExp expressions.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import com.bravara.cloud.domain.type.ParamType;
import com.bravara.cloud.dto.gateway.ParameterDTO;
import com.bravara.cloud.gateway.filters.route.IRouteFactory;
import com.bravara.cloud.gateway.filters.route.support.RouteResult;
import com.bravara.cloud.gateway.mock.provider.MockDataProvider;
import com.bravara.cloud.gateway.store.domain.Api;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static com.bravara.cloud.domain.type.ParamType.Array;
import static java.lang.String.format;
import static org.springframework.util.StringUtils.replace;
import static org.springframework.util.StringUtils.split;

/**
 * 网关接口mock数据路由
 */
@Slf4j
@Builder
public class MockRoute implements IRouteFactory {
    /**
     * Set through the Lombok builder; its response parameters drive the whole rule.
     */
    private Api api;

    @Override
    public RouteResult route() {
        List<ParameterDTO> responseParams = api.getResponseParams();
        if (CollectionUtils.isEmpty(responseParams)) {
            return RouteResult.error("The interface provider does not set the return parameter");
        }

        String mockRule = buildMockRule(new StringBuilder(), api.getResponseParams());
        log.debug("Mock rule: {}", mockRule);
        String mockData = MockDataProvider.generateData(mockRule);
        return Optional.ofNullable(mockData)
                .filter(StringUtils::hasText)
                .map(RouteResult::wrap)
                .orElse(RouteResult.error("Mock data request occurrence exception"));
    }

    /**
     * Appends one object per call to the shared builder and returns the whole builder's text, so
     * the recursive call's return value is not needed. A parameter named items with Array type,
     * rule |2 and children yields "items|2":[{...}]. Without Array type it yields "user":{...},
     * and its rule is unused.
     */
    private static String buildMockRule(StringBuilder rule, List<ParameterDTO> responseParams) {
        rule.append("{");
        int i = 0;
        for (ParameterDTO param : responseParams) {
            // 逗号分割，首个无逗号
            Optional.of(i).filter(j -> j > 0).ifPresent(j -> rule.append(","));
            // 判断是否是数组
            Optional<ParamType> arrayType = Optional.of(param)
                    .map(ParameterDTO::getType)
                    .filter(Predicate.isEqual(Array));
            // 单个属性规则，为空时获取默认规则
            String mockRule = Optional.of(param)
                    .map(ParameterDTO::getMockRule)
                    .map(StringUtils::trimAllWhitespace)
                    .map(it -> replace(it, "\\", "\\\\"))
                    .map(it -> replace(it, "\"", "\\\""))
                    .filter(StringUtils::hasText)
                    .orElse(param.getType().getDefaultMockRule());
            // The closing quote of the name is appended by each branch, because array rules must
            // be written inside it.
            rule.append("\"").append(param.getName());

            if (param.getChildren().size() > 0) {
                // 嵌套属性
                // 判断是否是数组，名称后加上规则
                arrayType.ifPresent(type -> rule.append(mockRule));
                rule.append("\":");
                // 判断是否是数组，在前面加个[
                arrayType.ifPresent(type -> rule.append("["));
                buildMockRule(rule, param.getChildren());
                // 判断是否是数组，在结尾加个]
                arrayType.ifPresent(type -> rule.append("]"));
            } else if (arrayType.isPresent() && isBasicArray(mockRule)) {
                // 基础数组
                String delimiter = ":[";
                // isBasicArray has already ensured that ":[" is present, and the rule is cut at
                // its first occurrence. For name tags and rule |1-3:[1,2,3] the parts are |1-3 and
                // 1,2,3], which gives "tags|1-3":[1,2,3].
                String ruleArr[] = split(mockRule, delimiter);
                String splitRule = format("%s\"%s%s", ruleArr[0], delimiter, ruleArr[1]);
                rule.append(splitRule);
            } else {
                // 普通属性
                rule.append("\":");
                // A rule wrapped in slashes becomes new RegExp("...") on its body, so "/\d+/" stays a
                // regex. Any other rule is quoted; its backslashes and quotes were escaped above.
                String quotedRule = Optional.of(mockRule)
                        .filter(it -> it.length() > 1 && it.startsWith("/") && it.endsWith("/"))
                        .map(it -> "new RegExp(\"" + it.substring(1, it.length() - 1) + "\")")
                        .orElse("\"" + mockRule + "\"");
                rule.append(quotedRule);
            }
            i++;
        }
        rule.append("}");
        return rule.toString();
    }

    /**
     * A basic array rule has the form |count:[values], with the count before ":[" and the values
     * closed by "]".
     */
    private static boolean isBasicArray(String rule) {
        return rule.startsWith("|") && rule.contains(":[") && rule.endsWith("]");
    }
}

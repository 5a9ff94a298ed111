/*
 * Checks a request against an Api's parameter definitions: for each position, every required name
 * must be present, and then any present value must fully match its regular expression rule.
 * Positions are checked in the order header, query, path. The first position with a problem ends
 * the check, and its message stays readable through getErrMsg after isPass.
 */
package com.bravara.cloud.gateway.filters.support;

import com.bravara.cloud.domain.type.ParamPosition;
import com.bravara.cloud.dto.gateway.ParameterDTO;
import com.bravara.cloud.gateway.store.domain.Api;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * <p>Description: 参数校验 </p>
 */
@Slf4j
@NoArgsConstructor
public class Validate {
    private Api api;
    private Map<String, String> headers;
    private Map<String, String> queryParams;
    private Map<String, String> pathParams;
    @Getter
    private String errMsg;

    @Builder
    public Validate(Api api, Map<String, String> headers, Map<String, String> queryParams,
                    Map<String, String> pathParams) {
        this.api = api;
        this.headers = headers;
        this.queryParams = queryParams;
        this.pathParams = pathParams;
    }

    public boolean isPass() {
        errMsg = validRequiredParams(headers, ParamPosition.HEAD);
        // StringUtils.isEmpty treats the empty string returned by validRegx as no error, so
        // checking moves on to the next position.
        if (StringUtils.isEmpty(errMsg)) errMsg = validRequiredParams(queryParams, ParamPosition.QUERY);
        if (StringUtils.isEmpty(errMsg)) errMsg = validRequiredParams(pathParams, ParamPosition.PATH);
        log.debug("Valid params result: {}", errMsg);
        return StringUtils.isEmpty(errMsg);
    }

    /**
     * 校验必输参数
     *
     * @param params   实际请求参数
     * @param position 参数位置
     * @return 检查结果
     */
    private String validRequiredParams(Map<String, String> params, ParamPosition position) {
        String errMsg = null;
        Set<String> requiredParam = api.getRequestParams().stream()
                .filter(it -> it.getPosition().equals(position))
                .filter(ParameterDTO::isRequired)
                .map(ParameterDTO::getName).collect(Collectors.toSet());
        // Every missing name is reported, joined with commas, for example "QUERY 'id' not found,
        // QUERY 'name' not found". The order follows the set's iteration and is not fixed.
        if (null != requiredParam && !params.keySet().containsAll(requiredParam)) {
            errMsg = requiredParam.stream()
                    .filter(paramName -> !params.containsKey(paramName))
                    .map(paramName -> String.format("%s '%s' not found", position.name(), paramName))
                    .collect(Collectors.joining(", "));
        }
        // Regex rules are checked only once every required parameter at this position is present.
        if (StringUtils.isEmpty(errMsg)) errMsg = validRegx(params, position);
        return errMsg;
    }

    /**
     * 校验正则规则
     *
     * @param params   实际请求参数
     * @param position 参数位置
     * @return 检查结果
     */
    private String validRegx(Map<String, String> params, ParamPosition position) {
        Map<String, String> errMap = new HashMap<>();

        // Parameters absent from the request are skipped, since params::get yields null and
        // empties the Optional. A null return from the lambda likewise records nothing for values
        // that match.
        api.getRequestParams().stream()
                .filter(it -> it.getPosition() == position)
                .filter(it -> StringUtils.hasText(it.getRegexRule()))
                .forEach(it -> Optional.of(it)
                        .map(ParameterDTO::getName).map(params::get)
                        .map(v -> {
                            String errMsg = null;
                            try {
                                // Pattern.matches needs the whole value to match: rule \d+ accepts
                                // "42" but rejects "42a". A rule that fails to compile is reported
                                // as invalid pattern.
                                if (!Pattern.matches(it.getRegexRule(), v)) {
                                    errMsg = "invalid regex\"" + it.getRegexRule() + "\", value\"" + v + "\"";
                                }
                            } catch (Exception e) {
                                errMsg = "invalid pattern";
                            }
                            return errMsg;
                        }).ifPresent(v -> errMap.put(it.getName(), v)));

        // With no errors the stream joins to an empty string, which callers read as success.
        return errMap.entrySet().stream()
                .map(it -> String.format("parameter '%s' error : %s", it.getKey(), it.getValue()))
                .collect(Collectors.joining(", "));
    }
}

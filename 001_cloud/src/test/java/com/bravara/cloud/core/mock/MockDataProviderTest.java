/*
 * Turns a tree of parameter definitions into a mock-data rule, evaluates the rule into random JSON
 * of that shape, and checks the types and ranges of the generated values. The other tests cover
 * how a backslash is carried and what invalid rules return.
 */
package com.bravara.cloud.core.mock;

import com.bravara.cloud.core.mock.provider.MockDataProvider;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.kit.json.JSON;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MockDataProviderTest {

    private static ParameterDTO param(String name, ParamType type, ParameterDTO... children) {
        // Children are passed as varargs, so a leaf gets an empty list instead of null.
        return new ParameterDTO().setName(name).setType(type).setChildren(Arrays.asList(children));
    }

    @Test
    void parameterTreeBecomesMockRuleAndRhinoGeneratesThatShape() {
        String rule = MockDataProvider.buildMockRule(new StringBuilder(), Arrays.asList(
                param("name", ParamType.String),
                param("age", ParamType.Int),
                param("code", ParamType.String).setMockRule("/[A-Z]{3}/"),
                param("items", ParamType.Array, param("sku", ParamType.String), param("qty", ParamType.Long)),
                param("profile", ParamType.String, param("vip", ParamType.Boolean))));
        // An Array parameter becomes a key with a 1-5 repeat count over one object template, and a
        // slash-delimited mockRule becomes a JavaScript RegExp.
        assertThat(rule).contains("\"items|1-5\":[{").contains("\"code\":new RegExp(\"[A-Z]{3}\")");

        JsonNode data = JSON.read(MockDataProvider.generateData(rule));
        assertThat(data.get("name").asText()).hasSizeBetween(5, 10);
        assertThat(data.get("age").asInt()).isBetween(1, 100);
        assertThat(data.get("code").asText()).matches("[A-Z]{3}");
        assertThat(data.get("items").size()).isBetween(1, 5);
        assertThat(data.get("items").get(0).get("sku").isTextual()).isTrue();
        // profile is declared String but has children, and it comes out as an object holding vip.
        assertThat(data.get("profile").get("vip").isBoolean()).isTrue();
    }

    @Test
    void backslashInAMockRuleStaysLiteral() {
        String rule = MockDataProvider.buildMockRule(new StringBuilder(), Arrays.asList(param("x", ParamType.String).setMockRule("a\\")));
        // The Java literal is a followed by one backslash, and the generated value keeps exactly
        // that one backslash.
        assertThat(JSON.read(MockDataProvider.generateData(rule)).get("x").asText()).isEqualTo("a\\");
    }

    @Test
    void badRulesGiveNothingOrAnErrorObject() {
        // Truncated JSON gives null, while an unknown identifier gives an object with success
        // false.
        assertThat(MockDataProvider.generateData("{\"a\":")).isNull();
        assertThat(JSON.read(MockDataProvider.generateData("undefinedRule")).get("success").asBoolean()).isFalse();
    }
}

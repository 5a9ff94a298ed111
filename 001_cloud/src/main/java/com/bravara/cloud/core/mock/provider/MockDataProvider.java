/*
 * Turns a list of response parameter descriptions into a Mock.js template and renders it into mock
 * JSON. `buildMockRule` walks the parameters recursively and writes "name|rule": value entries
 * into one shared StringBuilder. `generateData` runs the finished template through `MockjsRunner`
 * on the single-thread task executor and waits for the text. Any failure while rendering yields
 * null.
 */
package com.bravara.cloud.core.mock.provider;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.mock.MockjsRunner;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.dto.apis.ParameterDTO;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MockDataProvider {
    private static final Logger log = LoggerFactory.getLogger(MockDataProvider.class);

    public static String generateData(String rule) {
        ExecutorService executor = ApplicationComponents.getSingleThreadTaskExecutor().getThreadPoolExecutor();
        CompletionService<String> completionService = new ExecutorCompletionService<>(executor);
        // Exactly one task is submitted, so one `take` is enough to get its result.
        completionService.submit(() -> MockjsRunner.renderMockjsRule(rule));
        String mockData = null;
        try {
            // `take` blocks until the task finishes; `get` rethrows a failure inside the task as
            // an ExecutionException.
            mockData = completionService.take().get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            log.warn("Generate mock data occurrence exception", e);
        } catch (ExecutionException e) {
            log.warn("Generate mock data occurrence exception", e);
        } finally {
            // The executor obtained above is shut down once the single task has completed or
            // failed.
            executor.shutdown();
        }
        return mockData;
    }

    public static String buildMockRule(StringBuilder rule, List<ParameterDTO> responseParams) {
        rule.append("{");
        int i = 0;
        for (ParameterDTO param : responseParams) {
            // A comma goes before every entry except the first, so the object literal stays valid.
            Optional.of(i).filter(j -> j > 0).ifPresent(j -> rule.append(","));
            Optional<ParamType> arrayType = Optional.of(param)
                    .map(ParameterDTO::getType)
                    .filter(Predicate.isEqual(ParamType.Array));
            // The rule has all whitespace removed and backslashes and quotes escaped. An empty
            // result falls back to the type's default rule.
            String mockRule = Optional.of(param)
                    .map(ParameterDTO::getMockRule)
                    .map(StringUtils::trimAllWhitespace)
                    .map(it -> StringUtils.replace(it, "\\", "\\\\"))
                    .map(it -> StringUtils.replace(it, "\"", "\\\""))
                    .filter(StringUtils::hasText)
                    .orElse(param.getType().getDefaultMockRule());

            // Only the opening quote and name are written here; array rules, or the split "|n"
            // part of a basic array, are appended before the closing quote.
            rule.append("\"").append(escapeName(param.getName()));
            // With children, an Array gives "list|1-3":[{...}] and any other type gives
            // "user":{...}; a non-array parent's own rule is dropped.
            if (param.getChildren().size() > 0) {
                arrayType.ifPresent(paramType -> rule.append(mockRule));
                rule.append("\":");
                arrayType.ifPresent(paramType -> rule.append("["));
                buildMockRule(rule, param.getChildren());
                arrayType.ifPresent(paramType -> rule.append("]"));
            } else {
                if (arrayType.isPresent() && isBasicArray(mockRule)) {
                    String delimiter = ":[";
                    // The split happens at the first ":[". For name "ids" and rule "|2:[1,2,3]" it
                    // yields "|2" and "1,2,3]", which produce "ids|2":[1,2,3].
                    String[] ruleArr = StringUtils.split(mockRule, delimiter);
                    if (Objects.nonNull(ruleArr)) {
                        String splitRule = String.format("%s\"%s%s", ruleArr[0], delimiter, ruleArr[1]);
                        rule.append(splitRule);
                    }
                } else {
                    // A rule wrapped in slashes becomes a RegExp: "/\d+/", escaped earlier to
                    // "/\\d+/", gives new RegExp("\\d+"). Any other rule is quoted, as in
                    // "name":"@cname".
                    rule.append("\":").append(
                            Optional.of(mockRule).filter(it -> it.length() > 1 && it.startsWith("/") && it.endsWith("/"))
                                    .map(it -> "new RegExp(\"" + it.substring(1, it.length() - 1) + "\")")
                                    .orElse("\"".concat(mockRule).concat("\"")));
                }
            }
            i++;
        }
        rule.append("}");
        return rule.toString();
    }

    private static boolean isBasicArray(String rule) {
        // A basic array rule looks like "|2:[1,2,3]": a leading pipe, an inline list after ":[",
        // and a closing bracket.
        return rule.startsWith("|") && rule.contains(":[") && rule.endsWith("]");
    }

    private static String escapeName(String name) {
        if (Objects.isNull(name)) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled; U+2028 and U+2029 count as line terminators in JavaScript, so they are escaped
        // too.
        String escaped = StringUtils.replace(name, "\\", "\\\\");
        escaped = StringUtils.replace(escaped, "\"", "\\\"");
        escaped = StringUtils.replace(escaped, "\r", "\\r");
        escaped = StringUtils.replace(escaped, "\n", "\\n");
        escaped = StringUtils.replace(escaped, "\u2028", "\\u2028");
        return StringUtils.replace(escaped, "\u2029", "\\u2029");
    }
}

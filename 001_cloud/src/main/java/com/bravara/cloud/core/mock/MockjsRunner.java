/*
 * Renders a Mock.js rule into JSON text inside a fresh Rhino context. Each `renderMockjsRule` call
 * builds a new runner that enters a Context on the calling thread and evaluates mock.js in a safe
 * standard scope. It then runs the rule and exits the Context in `finally`. Because Rhino ties an
 * entered Context to its thread, construction and evaluation must happen on the same thread, and
 * the static method keeps both in one call.
 */
package com.bravara.cloud.core.mock;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockjsRunner {
    private static final Logger log = LoggerFactory.getLogger(MockjsRunner.class);
    private final Context context;
    private final Scriptable scope;

    private MockjsRunner() {
        context = Context.enter();
        scope = context.initSafeStandardObjects();
        // A level of -1 puts Rhino in interpreted mode, so scripts are not compiled to Java
        // bytecode.
        context.setOptimizationLevel(-1);
        initMockjs(context, scope);
    }

    public static String renderMockjsRule(String mockRule) {
        return new MockjsRunner().runMockJsRule(mockRule);
    }

    private void initMockjs(Context context, Scriptable scope) {
        String jsCode = MockjsFile.getInstance().getCode();
        context.evaluateString(scope, jsCode, null, 1, null);
        context.evaluateString(scope, "", null, 1, null);
    }

    private String runMockJsRule(String mockRule) {
        String mockData = null;
        try {
            // The rule is pasted in as a JavaScript expression. A top-level `__root__` property is
            // unwrapped, and a thrown error becomes {"message":…,"success":false} instead of
            // escaping.
            String js = "var result = {};try {var obj = Mock.mock(" + mockRule
                    + ");result = JSON.stringify(obj.__root__ != undefined ? obj.__root__ : obj, null, 4);} "
                    + "catch(e) {result.message = e.message;result.success = false;result = JSON.stringify(result);}result;";
            Object result = context.evaluateString(scope, js, null, 1, null);
            // A failure outside the script's own try, such as a syntax error in the rule, lands in
            // the catch below and leaves the result null.
            mockData = result.toString();
        } catch (Exception e) {
            log.error("Run mockjs rule occurrence exception: wrong mock rule", e);
        } finally {
            // This balances the `Context.enter` in the constructor, so a runner is single-use
            // after this method.
            Context.exit();
        }
        return mockData;
    }

    public Context getContext() {
        return context;
    }

    public Scriptable getScope() {
        return scope;
    }
}

/*
 * Runs after every `list*` method of `ApiGroupController` returns and rewrites each `ApiGroup`
 * name in the returned page as an HTML label span. The original name is escaped before it is
 * wrapped. `init` always reports success and `destroy` holds nothing to release.
 */
package com.bravara.cloud.admin.plugins;

import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.IPluginAfter;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugin.annotation.PluginAfterAdvice;
import org.springframework.web.util.HtmlUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Api分组过滤插件
 */
@Plugin(value = "API分组过滤", loadOnStartup = false, order = 20)
@PluginAfterAdvice(expression = "execution(* com.bravara.cloud.admin.web.controller.api.ApiGroupController.list*(..))")
public class ApiGroupFilterPlugin implements IPlugin, IPluginAfter {

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        // Only `Page` results are changed; any other return value passes through untouched.
        if (returnValue instanceof Page) {
            Page<ApiGroup> page = (Page) returnValue;
            // The cast in `map` keeps the same object references, so the setName calls below act
            // on the elements that `getContent` returned, not on copies.
            List<ApiGroup> result = page.getContent().stream().map(e -> (ApiGroup) e).collect(Collectors.toList());
            // `String.valueOf` turns a null name into the text "null`" before escaping, and
            // escaping keeps markup inside a name from leaving the span, e.g. "a<b" becomes
            // "a&lt;b".
            result.forEach(val -> val.setName("<span class='label label-primary'>"
                    + HtmlUtils.htmlEscape(String.valueOf(val.getName())) + "</span>"));
        }
    }
}

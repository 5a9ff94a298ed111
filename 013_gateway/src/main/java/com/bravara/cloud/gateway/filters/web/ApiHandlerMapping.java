/*
 * Routes each API path held by ApiLocator to the Zuul controller as a Spring MVC URL handler
 * mapping. The volatile dirty flag starts true, and setDirty applies a refresh event to the
 * locator and then raises the flag. The next lookupHandler re-registers every locator path before
 * delegating to the inherited URL matching. Requests for the error controller's path, and requests
 * already forwarded inside Zuul, get no handler here.
 */
package com.bravara.cloud.gateway.filters.web;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.filters.ApiLocator;
import com.bravara.cloud.gateway.filters.ApiRefreshEvent;
import com.netflix.zuul.context.RequestContext;

import java.util.Collection;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.cloud.netflix.zuul.web.ZuulController;
import org.springframework.lang.NonNull;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.handler.AbstractUrlHandlerMapping;

public class ApiHandlerMapping extends AbstractUrlHandlerMapping {
    private final ApiLocator apiLocator;
    private final ZuulController zuul;

    private volatile boolean dirty = true;
    private ErrorController errorController;

    public ApiHandlerMapping(ApiLocator apiLocator, ZuulController zuul) {
        this.apiLocator = apiLocator;
        this.zuul = zuul;
        // A lower order value makes Spring consult this mapping before mappings with higher
        // values.
        this.setOrder(-190);
    }

    @Override
    @NonNull
    protected HandlerExecutionChain getCorsHandlerExecutionChain(HttpServletRequest request,
                                                                 HandlerExecutionChain chain, CorsConfiguration config) {
        // Without a CORS configuration the chain is returned unchanged instead of going through
        // the inherited CORS handling.
        return Objects.isNull(config) ? chain : super.getCorsHandlerExecutionChain(request, chain, config);
    }

    /**
     * The flag is raised after the locator changes, so the next lookup re-registers paths from
     * the changed locator. UPDATE, REMOVE and RESET are the only types that touch the locator; any
     * other type only marks the mapping dirty.
     */
    public void setDirty(boolean dirty, ApiRefreshEvent refreshedEvent) {
        ApiEventMessage apiMessage = refreshedEvent.getMessage();
        BaseApi api = apiMessage.getApi();
        switch (apiMessage.getType()) {
            case UPDATE:
                apiLocator.putApi(api);
                break;
            case REMOVE:
                apiLocator.removeApi(api.getSn(), api.getStage());
                break;
            case RESET:
                apiLocator.refresh();
                break;
        }
        // The flag is set after the switch, so a lookup that sees it reads the locator as already
        // changed.
        this.dirty = dirty;
    }

    @Override
    protected Object lookupHandler(@NonNull String urlPath, @NonNull HttpServletRequest request) throws Exception {
        // Exclude the global error controller
        if (Objects.nonNull(errorController)) {
            // Returning null leaves the error path to other mappings, so errors are not routed
            // through Zuul.
            if (urlPath.equals(errorController.getErrorPath()))
                return null;
        }

        RequestContext ctx = RequestContext.getCurrentContext();
        if (ctx.containsKey("forward.to")) {
            // do not look for any handler if the request was forwarded by FORWARD called by
            // ZuulServlet
            return null;
        }

        // The unlocked read skips the lock on normal requests. The second read inside the lock
        // lets only one of several waiting threads re-register after a single raise of the flag.
        if (this.dirty) {
            synchronized (this) {
                if (this.dirty) {
                    registerHandlers();
                    // The flag is cleared even when the locator is empty, so no new registration
                    // is attempted until the flag is raised again.
                    this.dirty = false;
                }
            }
        }

        return super.lookupHandler(urlPath, request);
    }

    private void registerHandlers() {
        Collection<BaseApi> apis = apiLocator.getApis();
        if (apis.isEmpty()) {
            this.logger.warn("No apis found from ApiLocator");
        } else {
            // Every path maps to the same controller instance. AbstractUrlHandlerMapping accepts a
            // path already mapped to that instance, so repeated registration does not throw.
            apis.forEach((api) -> registerHandler(api.getPath(), this.zuul));
        }
    }

    public void setErrorController(ErrorController errorController) {
        this.errorController = errorController;
    }
}

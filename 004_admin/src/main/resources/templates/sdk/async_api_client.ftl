<#-- Asynchronous client of an API group: one method per API, its request parameters and a callback as arguments -->
import com.bravara.cloud.api.sdk.core.BaseApiClient;
import com.bravara.cloud.api.sdk.core.BaseApiClientBuilder;
import com.bravara.cloud.api.sdk.core.enums.ParamPosition;
import com.bravara.cloud.api.sdk.core.model.ApiCallBack;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;
import org.springframework.http.HttpMethod;

/**
 * ${group} 异步调用客户端
 */
public class AsyncApiClient_${group} extends BaseApiClient {
    AsyncApiClient_${group}(BuilderParams params) {
        super(params);
    }

    public static class Builder extends BaseApiClientBuilder<Builder, AsyncApiClient_${group}> {
        @Override
        protected AsyncApiClient_${group} build(BuilderParams params) {
            return new AsyncApiClient_${group}(params);
        }
    }
<#list apis as api>

    /**
     * ${api.name}<#if api.description?has_content>: ${api.description}</#if>
     */
    public void ${api.name?replace(" ", "_")}(<#list api.requestParams as param>String ${param.name}, </#list>ApiCallBack callback) {
        ApiRequest request = new ApiRequest().method(HttpMethod.${(api.httpMethod)!"GET"}).path("${host}${api.path}");
<#list api.requestParams as param>
        request.addParam("${param.name}", ${param.name}, ParamPosition.${(param.position)!"QUERY"}, ${param.required?c});
</#list>
        asyncInvoke(request, callback);
    }
</#list>
}

<#-- Synchronous client of an API group: one method per API, its request parameters as arguments -->
import com.bravara.cloud.api.sdk.core.BaseApiClient;
import com.bravara.cloud.api.sdk.core.BaseApiClientBuilder;
import com.bravara.cloud.api.sdk.core.enums.ParamPosition;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;
import org.springframework.http.HttpMethod;

/**
 * ${group} 同步调用客户端
 */
public class SyncApiClient_${group} extends BaseApiClient {
    SyncApiClient_${group}(BuilderParams params) {
        super(params);
    }

    public static class Builder extends BaseApiClientBuilder<Builder, SyncApiClient_${group}> {
        @Override
        protected SyncApiClient_${group} build(BuilderParams params) {
            return new SyncApiClient_${group}(params);
        }
    }
<#list apis as api>

    /**
     * ${api.name}<#if api.description?has_content>: ${api.description}</#if>
     */
    public ApiResponse ${api.name?replace(" ", "_")}(<#list api.requestParams as param>String ${param.name}<#sep>, </#sep></#list>) {
        ApiRequest request = new ApiRequest().method(HttpMethod.${(api.httpMethod)!"GET"}).path("${host}${api.path}");
<#list api.requestParams as param>
        request.addParam("${param.name}", ${param.name}, ParamPosition.${(param.position)!"QUERY"}, ${param.required?c});
</#list>
        return syncInvoke(request);
    }
</#list>
}

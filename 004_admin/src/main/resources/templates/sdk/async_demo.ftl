<#-- Calls each API of the group once through the asynchronous client -->
import com.bravara.cloud.api.sdk.core.model.ApiCallBack;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;

/**
 * ${group} 异步调用示例: appKey/appSecret 为应用管理中的应用与密钥
 */
public class AsyncDemo_${group} {
    public static void main(String[] args) {
        AsyncApiClient_${group} client = new AsyncApiClient_${group}.Builder().appKey("your-app-key").appSecret("your-app-secret").build();
        ApiCallBack callback = new ApiCallBack() {
            @Override
            public void onSuccess(ApiResponse response) {
                System.out.println(response);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        };
<#list apis as api>
        client.${api.name?replace(" ", "_")}(<#list api.requestParams as param>"${(param.defaultValue)!""}", </#list>callback);
</#list>
    }
}

<#-- Calls each API of the group once through the synchronous client -->
import com.bravara.cloud.api.sdk.core.model.ApiResponse;

/**
 * ${group} 同步调用示例: appKey/appSecret 为应用管理中的应用与密钥
 */
public class SyncDemo_${group} {
    public static void main(String[] args) {
        SyncApiClient_${group} client = new SyncApiClient_${group}.Builder().appKey("your-app-key").appSecret("your-app-secret").build();
<#list apis as api>
        ApiResponse response${api?index} = client.${api.name?replace(" ", "_")}(<#list api.requestParams as param>"${(param.defaultValue)!""}"<#sep>, </#sep></#list>);
        System.out.println(response${api?index});
</#list>
    }
}

package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;

import java.util.List;

/**
 * Contract for storing, removing and finding gateway APIs by identifier and stage, and for
 * reloading them all.
 */
public interface ApiLocator {
    /**
     * 新增API
     *
     * @param api API对象
     */
    void putApi(BaseApi api);

    /**
     * 删除API
     *
     * @param sn    API 标识
     * @param stage API 发布环境
     */
    void removeApi(String sn, Stage stage);

    /**
     * 返回所有API
     *
     * @return List&lt;BaseApi&gt;
     */
    List<BaseApi> getApis();

    /**
     * 获取匹配API
     *
     * @param path      路径
     * @param method    请求方式
     * @param apiStage  API 发布环境
     * @return BaseApi
     */
    BaseApi getMatchingApi(String path, String method, String apiStage);

    /**
     * 刷新API
     */
    void refresh();
}

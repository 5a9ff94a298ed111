package com.bravara.cloud.plugin;

/**
 * 类说明：插件接口
 */
public interface IPlugin {
    /**
     * <p>Title: init</p>
     * <p>Description: 插件初始化方法</p>
     *
     * @return boolean 是否返回正常
     */
    boolean init();

    /**
     * <p>Title: destroy</p>
     * <p>Description: 插件销毁方法</p>
     */
    void destroy();
}

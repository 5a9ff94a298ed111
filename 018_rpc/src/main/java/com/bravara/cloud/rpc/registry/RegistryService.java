/*
 * Stores service beans by name; ServiceExecutor finds beans by the request's class name through
 * getService.
 */
package com.bravara.cloud.rpc.registry;

import java.util.Map;

public interface RegistryService {
    String TAG = "rpc";

    void register(String serviceName, Object serviceBean);

    Map<String, Object> getServices();

    Object getService(String serviceName);

    void destroy();
}

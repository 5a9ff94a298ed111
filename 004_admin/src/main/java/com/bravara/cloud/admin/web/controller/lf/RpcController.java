/*
 * Lists the RPC services known to the discovery client, one entry per interface with its provider
 * addresses, and lets an administrator deregister an interface by name.
 */
package com.bravara.cloud.admin.web.controller.lf;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.admin.dto.lf.RpcInfo;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.rpc.registry.DiscoveryClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/rpc")
public class RpcController {
    @Resource
    private DiscoveryClient discoveryClient;

    /**
     * RPC服务列表
     *
     * @param page 分页
     * @return Page<RpcInfo>
     */
    @HasAuthorize("RPC:btnView")
    @GetMapping
    public Page list(Page<RpcInfo> page) {
        List<RpcInfo> list = discoveryClient.getServiceAddresses()
                .entrySet()
                .stream()
                .map(item -> {
                    // Each map entry is one interface; providers are copied into a new list only
                    // when the collection is non-empty, so an interface with no providers keeps
                    // the RpcInfo default.
                    RpcInfo info = new RpcInfo().iface(item.getKey());
                    if (CollectionUtils.isNotEmpty(item.getValue()))
                        info.providers(new ArrayList<>(item.getValue()));
                    return info;
                }).collect(Collectors.toList());
        // The whole list is set as content and its size as the total, so the count always equals
        // the number of interfaces built here.
        return page.setContent(list).setTotalElements(list.size()).get();
    }

    /**
     * 删除RPC服务
     *
     * @param name 接口
     * @return ObjectNode
     */
    @HasAuthorize("RPC:btnRemove")
    @PostMapping
    public ObjectNode remove(@RequestParam String name) {
        // Deregisters the interface named by the required name parameter; the response does not
        // report whether it was registered.
        discoveryClient.deregister(name);
        return WebResult.success();
    }
}

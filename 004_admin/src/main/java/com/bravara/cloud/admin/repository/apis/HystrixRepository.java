package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.Hystrix;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 熔断和降级
 * <p>
 * 熔断：
 * 当A服务调用B服务API失败次数累计达到阀值，则A服务API的状态会从closed 变成open，所有请求会直接失败，不会再调用B服务API，从而形成熔断。
 * 当A服务API半开状态时间结束，A服务会让一定量的请求访问B服务API，若访问有一次成功，A服务API状态会从open转为closed, 表示已熔断 (yes，又变回去了)，若访问都失败，表示熔断未关闭，重新计时并等待下一次的半开状态
 * <p>
 * 降级：
 * 如果API无法提供正常的响应，则调用熔断降级回调，返回一个预先准备的响应参数
 * 熔断状态下也会执行降级回调，该情况下调用方无法容忍短时间调用失败次数过多，另通过降级回调预设参数主动处理，若将降级回调设置为抛异常也有同样效果
 */
public interface HystrixRepository extends MyRepository<Hystrix, String> {
}

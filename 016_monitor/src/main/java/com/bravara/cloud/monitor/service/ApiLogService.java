package com.bravara.cloud.monitor.service;

import com.bravara.cloud.data.mongodb.BaseService;
import com.bravara.cloud.monitor.domain.ApiLog;

import org.springframework.stereotype.Service;

/**
 * ApiLog Service
 */
@Service
public class ApiLogService extends BaseService<ApiLog, String> {
}

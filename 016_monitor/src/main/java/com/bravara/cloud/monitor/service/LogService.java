package com.bravara.cloud.monitor.service;

import com.bravara.cloud.data.elasticsearch.BaseService;
import com.bravara.cloud.monitor.domain.Log;

import org.springframework.stereotype.Service;

/**
 * Log Service
 */
@Service
public class LogService extends BaseService<Log, String> {
}

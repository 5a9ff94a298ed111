/*
 * ImSpan service backed by Elasticsearch that inherits its count, paging, save and delete
 * operations from the shared base.
 */
package com.bravara.cloud.monitor.service;

import com.bravara.cloud.data.elasticsearch.BaseService;
import com.bravara.cloud.monitor.domain.ImSpan;

import org.springframework.stereotype.Service;

@Service
public class ImSpanService extends BaseService<ImSpan, String> {
}

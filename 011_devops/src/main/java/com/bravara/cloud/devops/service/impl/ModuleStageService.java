/*
 * Plain BaseService operations for ModuleStage rows. ModuleService calls its condition delete and
 * save.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.devops.domain.ModuleStage;

import org.springframework.stereotype.Service;

@Service
public class ModuleStageService extends BaseService<ModuleStage, String> {
}

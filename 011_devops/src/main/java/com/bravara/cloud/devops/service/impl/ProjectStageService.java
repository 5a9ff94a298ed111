/*
 * Plain BaseService operations for ProjectStage rows. ProjectService calls its condition delete
 * and save.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.devops.domain.ProjectStage;

import org.springframework.stereotype.Service;

@Service
public class ProjectStageService extends BaseService<ProjectStage, String> {
}

/*
 * Service for RoleResourceColumn entities that relies entirely on inherited BaseService behaviour
 * and adds no logic of its own.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.domain.account.RoleResourceColumn;

import org.springframework.stereotype.Service;

@Service
public class RoleResourceColumnService extends BaseService<RoleResourceColumn, String> {

}

package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.Tag;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * API标签
 */
public interface TagRepository extends MyRepository<Tag, String> {
}

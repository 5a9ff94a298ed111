/*
 * Saves interface tags, rejecting a name that another tag already uses.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.Tag;
import com.bravara.cloud.admin.repository.apis.TagRepository;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 接口标签 Service
 * </p>
 *
 */
@Service
public class TagService extends BaseService<Tag, String> {
    @Resource
    private TagRepository repository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Tag save(Tag tag) {
        // The tag's own id is passed alongside the name condition, and the message quotes the
        // clashing name.
        checkRepeat(tag.getId(),
                Condition.build().eq("name", tag.getName()),
                "标签\"" + tag.getName() + "\"已存在"
        );
        return repository.save(tag);
    }
}

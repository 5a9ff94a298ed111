package com.bravara.cloud.devops.domain;

import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 环境: sn 为空的一行是默认环境
 */
@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_stage")
@EqualsAndHashCode(callSuper = true)
public class Stage extends BaseEntity {
    private static final long serialVersionUID = -3150913806392417446L;
    @Column(length = 32)
    private String sn;
    @Column(length = 64)
    private String name;
}

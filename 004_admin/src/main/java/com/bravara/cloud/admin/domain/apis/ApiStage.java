/*
 * JPA entity for table gw_api_stage that ties one required Api, through a one-to-one join, to a
 * stage, a published version string, its description and an enabled flag. The stage is stored by
 * enum name in a 16-character column. Enabled starts false both in Java and as the database
 * default.
 */
package com.bravara.cloud.admin.domain.apis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.kit.DateKit;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;

/**
 * DynamicUpdate makes Hibernate write only changed columns, chained accessors make setters return
 * this, and equality includes BaseEntity's fields.
 */
@Entity
@Table(name = "gw_api_stage")
@DynamicUpdate
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class ApiStage extends BaseEntity {
    private static final long serialVersionUID = -6842837770723235391L;

    /******************************
     * API分阶段版本
     ******************************/
    @JsonIgnoreProperties(value = "apiStages", allowSetters = true)
    @OneToOne(optional = false)
    @JoinColumn
    private Api api;
    // 阶段
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private Stage stage;
    // 发布版本
    @Column
    private String ver;
    // 版本描述
    @Column(length = 512)
    private String verDesc;
    // 启用状态
    @Column
    @ColumnDefault("false")
    private boolean enabled = false;

    /**
     * Builds a version from the current time to the millisecond as 17 fixed-width digits, so later
     * versions sort later as text, while two calls in the same millisecond give equal strings.
     */
    @JsonIgnore
    public static String generateVersion() {
        return DateKit.format(new Date(), "yyyyMMddHHmmssSSS");
    }
}

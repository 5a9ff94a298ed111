package com.bravara.cloud.devops.domain;

import com.bravara.cloud.devops.domain.enums.AuthType;
import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 远程主机: SSH 地址与认证方式; 公钥认证时 pemFilePath 为上传的私钥路径, password 为其口令
 */
@Data
@Accessors(chain = true)
@Entity
@DynamicUpdate
@Table(name = "ops_machine")
@EqualsAndHashCode(callSuper = true)
public class Machine extends BaseEntity {
    private static final long serialVersionUID = 2486213405418830317L;
    @Column(length = 64, nullable = false)
    private String name;
    @Column(length = 128, nullable = false)
    private String host;
    @Column(nullable = false)
    private int port = 22;
    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    private AuthType authType = AuthType.PASSWORD;
    @Column(length = 64)
    private String username;
    @Column(length = 128)
    private String password;
    @Column(length = 256)
    private String pemFilePath;
}

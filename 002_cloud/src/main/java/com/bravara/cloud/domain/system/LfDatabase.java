/*
 * JPA entity in lf_database describing one database connection: a required unique name, type,
 * host, port, database name, credentials, driver and URL. @DynamicUpdate makes updates write only
 * the changed columns.
 */
package com.bravara.cloud.domain.system;

import com.bravara.cloud.domain.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 数据库连接, type 为 "elasticsearch" 或 JDBC 库类型
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "lf_database")
@DynamicUpdate
public class LfDatabase extends BaseEntity {
    private static final long serialVersionUID = 6260938423734370148L;

    /**
     * nullable = false and unique = true shape the generated schema, so no two connections share a
     * name.
     */
    @Column(length = 64, nullable = false, unique = true)
    private String name;

    @Column(length = 32)
    private String type;

    @Column
    private String host;

    @Column
    private Integer port;

    @Column(length = 64)
    private String dbName;

    @Column(length = 64)
    private String username;

    @Column(length = 128)
    private String password;

    @Column
    private String driver;

    @Column(length = 512)
    private String url;
}

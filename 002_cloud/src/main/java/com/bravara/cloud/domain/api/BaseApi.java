/*
 * Mapped superclass holding an API's basic settings as columns on each entity that extends it,
 * plus @Transient fields that exist only on the object. Enum columns store constant names as text
 * of up to 16 characters, and the two parameter lists are stored as text through
 * ParameterPersistenceConverters.
 */
package com.bravara.cloud.domain.api;

import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.converters.ParameterPersistenceConverters;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.kit.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.springframework.http.HttpMethod;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 接口基础信息, 网关与管理端共用; 发布信息(sn、分组、环境、负责人、路由、策略)不在此映射列
 */
@Getter
@Setter
@Accessors(chain = true)
@MappedSuperclass
public class BaseApi extends BaseEntity {
    private static final long serialVersionUID = -5190524325914471327L;

    /**
     * 默认缓存时间(秒)
     */
    public static final int DEFAULT_CACHE_TIMEOUT = 60;

    /**
     * 内容类型转响应 Content-Type, 透传等未知类型返回 null
     */
    public static Function<String, String> mediaTypeTransformer = contentType -> {
        // Null returns before the switch, since switching on a null String throws
        // NullPointerException; matching is exact and case-sensitive, so json gives null while
        // JSON gives application/json;charset=UTF-8.
        if (contentType == null) return null;
        switch (contentType) {
            case "JSON":
                return "application/json;charset=UTF-8";
            case "XML":
                return "application/xml;charset=UTF-8";
            case "TEXT":
                return "text/plain;charset=UTF-8";
            case "HTML":
                return "text/html;charset=UTF-8";
            // Binary content gets no charset suffix, unlike the four text types.
            case "BINARY":
                return "application/octet-stream";
            default:
                return null;
        }
    };

    @Transient
    protected String sn;                        // 接口标识
    @Column(length = 64)
    protected String name;                      // 名称
    @Column(length = 512)
    protected String description;               // 描述
    @Column
    protected String path;                      // 请求路径
    @Column(length = 64)
    protected String groupName;                 // 分组名称
    @Transient
    protected String groupId;                   // 分组标识
    @Transient
    protected Long groupQps = 0L;               // 分组QPS阈值
    @Transient
    protected Stage stage;                      // 发布环境
    @Transient
    protected String owner;                     // 负责人
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    protected HttpMethod httpMethod;            // 请求方法, null 为任意
    /**
     * Stored as the constant's name, so reordering ParamMode constants leaves rows valid while
     * renaming one does not; new objects start at MAP.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    protected ParamMode paramMode = ParamMode.MAP;  // 参数模式
    @Column
    protected boolean body;                     // 参数在 body 中
    @Column
    protected boolean authorized;               // 需要授权
    @Column(length = 16)
    protected String contentType;               // 内容类型(ContentType.name())
    @Column
    protected boolean cacheable;                // 可缓存
    /**
     * New objects start at DEFAULT_CACHE_TIMEOUT, 60 seconds; this is a Java initial value, not a
     * database column default.
     */
    @Column
    protected int cachetime = DEFAULT_CACHE_TIMEOUT; // 缓存时间(秒)
    @Column
    protected boolean mock;                     // mock 数据
    @Column
    protected boolean retryable;                // 失败重试
    @Column
    protected String sensitiveHeaders;          // 不转发的请求头, 逗号分隔
    @Transient
    protected List<KeyValue> params = new ArrayList<>();    // 扩展参数
    /**
     * ParameterPersistenceConverters serializes the list into one text column; the list starts
     * empty, not null.
     */
    @Convert(converter = ParameterPersistenceConverters.class)
    @Column(columnDefinition = "text")
    protected List<ParameterDTO> requestParams = new ArrayList<>();
    @Convert(converter = ParameterPersistenceConverters.class)
    @Column(columnDefinition = "text")
    protected List<ParameterDTO> responseParams = new ArrayList<>();
    @Transient
    protected List<BaseApiRoute> baseApiRoutes = new ArrayList<>();
    @Transient
    protected BaseStrategy baseStrategy;
    @Transient
    protected BaseHystrix baseHystrix;
}

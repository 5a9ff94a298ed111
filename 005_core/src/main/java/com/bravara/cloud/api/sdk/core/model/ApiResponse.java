package com.bravara.cloud.api.sdk.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Map;

/**
 * Api响应类: status code, headers (one value per name) and the whole body.
 */
@Data
@Accessors(chain = true)
public class ApiResponse implements Serializable {
    private static final long serialVersionUID = -3498371624502938741L;
    private int statusCode;
    private Map<String, String> headers;
    private byte[] body;
}

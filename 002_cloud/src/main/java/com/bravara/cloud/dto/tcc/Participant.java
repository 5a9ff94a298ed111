/*
 * TCC participant DTO: endpoint url, headers to send, status and expiry date; headers has no
 * default, so it is null until set.
 */
package com.bravara.cloud.dto.tcc;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * TCC 事务参与方: 确认(PUT)与取消(DELETE)同一地址
 */
@Data
@Accessors(chain = true)
public class Participant implements Serializable {
    private static final long serialVersionUID = -5013839651574264380L;

    private String url;
    private Map<String, String> headers;
    private TccStatus status;
    private Date expiredDate;
}

/*
 * Holds one distributed transaction as started by the coordinator: its id, a timeout in
 * milliseconds, an expiry in seconds and the participants that joined it.
 */
package com.bravara.cloud.rpc.transaction.bean;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分布式事务协调者
 */
@Data
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
public class TxRequest implements Serializable {
    private static final long serialVersionUID = -628114232002311590L;

    private String id;                          // 事务唯一标记
    private int timeout;                        // 超时时间（单位：毫秒）
    /**
     * 30 * 60 gives 1800 seconds, the same default as TxStart.expireTime.
     */
    private long expireTime = 30 * 60;          // 过期时间（单位：秒）
    /**
     * Starts empty, not null.
     */
    private List<Participant> participants = new ArrayList<>();
}

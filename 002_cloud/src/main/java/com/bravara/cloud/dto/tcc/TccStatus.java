package com.bravara.cloud.dto.tcc;

/**
 * TCC 事务状态
 */
public enum TccStatus {
    /**
     * 状态一: 预留和锁定资源
     */
    TRY,
    /**
     * 状态二: 提交资源
     */
    CONFIRMED,
    /**
     * 状态三: 撤销预留和释放资源
     */
    CANCEL,
    /**
     * 状态四: 冲突
     */
    CONFLICT,
}

package com.bravara.cloud.admin.service.lf;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.system.LfDatabase;

/**
 * <p>
 * 数据库连接 服务类
 * </p>
 *
 */
public interface ILfDatabase extends IBase<LfDatabase, String> {
    /**
     * 测试链接
     *
     * @param dbType   String
     * @param host     String
     * @param port     Integer
     * @param dbName   String
     * @param username String
     * @param password String
     * @return Boolean
     */
    Boolean testDb(String dbType, String host, Integer port, String dbName, String username, String password);
}

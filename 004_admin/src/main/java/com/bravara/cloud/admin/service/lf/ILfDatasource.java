package com.bravara.cloud.admin.service.lf;

import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.data.jpa.IBase;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 数据源 服务类
 * </p>
 *
 */
public interface ILfDatasource extends IBase<LfDatasource, String> {
    /**
     * 执行SQL
     *
     * @param db  String
     * @param sql String
     * @return List[Map[String, Object]]
     */
    List<Map<String, Object>> execSql(String db, String sql);
}

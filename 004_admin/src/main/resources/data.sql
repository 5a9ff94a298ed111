-- Seed rows of the admin service (MySQL), run at every start after Hibernate has created the tables
-- (spring.datasource.initialization-mode=always); INSERT IGNORE keeps a second run from changing anything.

-- system config (bravara:system:config): token validity of the client apps saved here; the datasource counting
-- the published APIs per stage (MqttPublishChain); sms.* and mail.* for the alarm senders of the monitor service
INSERT IGNORE INTO sy_config (id, k, v, enabled) VALUES
  ('cfg-sign-access', 'sign.token.access', '7200', 1),
  ('cfg-sign-refresh', 'sign.token.refresh', '604800', 1),
  ('cfg-api-publish', 'system.index.total.api.publish', 'ds-api-publish', 1),
  ('cfg-upload-root', 'upload.folder.root', '/attachment', 1),
  ('cfg-gw-name', 'gateway.service.name', 'gateway', 1), ('cfg-gw-keyword', 'gateway.service.name.keyword', 'gateway', 1),
  ('cfg-sms-addr', 'sms.addr', 'http://127.0.0.1:9700/sms', 1), ('cfg-sms-appid', 'sms.appid', 'bravara', 1),
  ('cfg-sms-secret', 'sms.secretkey', 'bravara-sms-secret', 1), ('cfg-sms-subject', 'sms.subject', '[Bravara]', 1),
  ('cfg-mail-from', 'mail.from', 'monitor@bravara.local', 1), ('cfg-mail-ctx', 'mail.ctx', 'http://127.0.0.1:8211', 1);

-- dictionaries (bravara:dict:base): content types; JDBC drivers and URL templates of the external databases; the
-- monitor rules' categories, levels, elements, operators and the properties of the API logs they control
INSERT IGNORE INTO sy_dict (id, sn, name, code, parent_id, has_children) VALUES
  ('dict-contentType', 'contentType', '内容类型', '001', '-1', 0),
  ('dict-lf', 'lf', '数据源', '002', '-1', 1),
  ('dict-lf_db_driver', 'lf_db_driver', '数据库驱动', '002001', 'dict-lf', 0),
  ('dict-lf_db_jdbc_url', 'lf_db_jdbc_url', '数据库连接', '002002', 'dict-lf', 0),
  ('dict-rule', 'rule', '监控规则', '003', '-1', 1),
  ('dict-rule_category', 'rule_category', '方案类型', '003001', 'dict-rule', 0),
  ('dict-rule_level', 'rule_level', '告警级别', '003002', 'dict-rule', 0),
  ('dict-rule_element', 'rule_element', '取值方式', '003003', 'dict-rule', 0),
  ('dict-rule_operator', 'rule_operator', '运算符', '003004', 'dict-rule', 0),
  ('dict-api_log', 'api_log', 'API日志', '003005', 'dict-rule', 0);
INSERT IGNORE INTO sy_dict_item (id, dict_id, k, v, location, enabled) VALUES
  ('di-ct-json', 'dict-contentType', 'JSON', 'JSON', 1, 1), ('di-ct-xml', 'dict-contentType', 'XML', 'XML', 2, 1),
  ('di-ct-text', 'dict-contentType', 'TEXT', '文本', 3, 1), ('di-ct-html', 'dict-contentType', 'HTML', 'HTML', 4, 1),
  ('di-ct-binary', 'dict-contentType', 'BINARY', '二进制', 5, 1),
  ('di-drv-mysql', 'dict-lf_db_driver', 'mysql', 'com.mysql.cj.jdbc.Driver', 1, 1),
  ('di-url-mysql', 'dict-lf_db_jdbc_url', 'mysql', 'jdbc:mysql://${host}:${port}/${db}?serverTimezone=UTC&useUnicode=true&characterEncoding=utf8', 1, 1),
  ('di-cat-quartz', 'dict-rule_category', 'quartz', '定时扫描', 1, 1), ('di-cat-realtime', 'dict-rule_category', 'realtime', '实时', 2, 1),
  ('di-cat-validate', 'dict-rule_category', 'validate', '参数校验', 3, 1),
  ('di-lvl-1', 'dict-rule_level', '1', '一般', 1, 1), ('di-lvl-2', 'dict-rule_level', '2', '重要', 2, 1), ('di-lvl-3', 'dict-rule_level', '3', '紧急', 3, 1),
  ('di-el-value', 'dict-rule_element', 'VALUE', '值', 1, 1), ('di-el-length', 'dict-rule_element', 'LENGTH', '长度', 2, 1),
  ('di-el-size', 'dict-rule_element', 'SIZE', '大小', 3, 1), ('di-el-sum', 'dict-rule_element', 'SUM', '求和', 4, 1),
  ('di-el-avg', 'dict-rule_element', 'AVG', '平均值', 5, 1), ('di-el-max', 'dict-rule_element', 'MAX', '最大值', 6, 1),
  ('di-el-min', 'dict-rule_element', 'MIN', '最小值', 7, 1),
  ('di-op-eq', 'dict-rule_operator', 'EQ', '等于', 1, 1), ('di-op-neq', 'dict-rule_operator', 'NEQ', '不等于', 2, 1),
  ('di-op-slike', 'dict-rule_operator', 'SLIKE', '左模糊', 3, 1), ('di-op-elike', 'dict-rule_operator', 'ELIKE', '右模糊', 4, 1),
  ('di-op-like', 'dict-rule_operator', 'LIKE', '模糊匹配', 5, 1), ('di-op-gt', 'dict-rule_operator', 'GT', '大于', 6, 1),
  ('di-op-lt', 'dict-rule_operator', 'LT', '小于', 7, 1), ('di-op-gte', 'dict-rule_operator', 'GTE', '大于等于', 8, 1),
  ('di-op-lte', 'dict-rule_operator', 'LTE', '小于等于', 9, 1), ('di-op-in', 'dict-rule_operator', 'IN', '在列表中', 10, 1),
  ('di-op-nin', 'dict-rule_operator', 'NIN', '不在列表中', 11, 1), ('di-op-isempty', 'dict-rule_operator', 'ISEMPTY', '为空', 12, 1),
  ('di-op-isnotempty', 'dict-rule_operator', 'ISNOTEMPTY', '非空', 13, 1), ('di-op-istrue', 'dict-rule_operator', 'ISTRUE', '为真', 14, 1),
  ('di-op-isfalse', 'dict-rule_operator', 'ISFALSE', '为假', 15, 1),
  ('di-log-trace', 'dict-api_log', 'trace', '链路', 1, 1), ('di-log-duration', 'dict-api_log', 'duration', '耗时(微秒)', 2, 1),
  ('di-log-success', 'dict-api_log', 'success', '成功', 3, 1), ('di-log-rate', 'dict-api_log', 'rate', '频率(分钟)', 4, 1),
  ('di-log-limit', 'dict-api_log', 'limit', '次数', 5, 1);
-- which API-log properties each kind of solution offers (bravara:dict:cascade, the cascader's parentSn/parentValue)
UPDATE sy_dict_item SET relations = 'di-log-trace' WHERE id = 'di-cat-quartz' AND relations IS NULL;
UPDATE sy_dict_item SET relations = 'di-log-duration,di-log-success,di-log-rate,di-log-limit'
  WHERE id = 'di-cat-realtime' AND relations IS NULL;

-- one API group; its stage parameters fill the #stage# of the paths
INSERT IGNORE INTO gw_group (id, name, qps) VALUES ('grp-demo', 'demo', 0);
INSERT IGNORE INTO gw_group_stage (id, group_id, stage, params) VALUES
  ('gs-demo-test', 'grp-demo', 'TEST', '[{"key":"stage","value":"test"}]'),
  ('gs-demo-pre', 'grp-demo', 'PRE', '[{"key":"stage","value":"pre"}]'),
  ('gs-demo-release', 'grp-demo', 'RELEASE', '[{"key":"stage","value":"release"}]');

-- one Hystrix setting (HystrixConstants' values)
INSERT IGNORE INTO gw_hystrix (id, name, circuit_breaker_error_threshold_percentage, circuit_breaker_request_volume_threshold,
  circuit_breaker_sleep_window_in_milliseconds, execution_isolation_strategy, thread_core_size, thread_maximum_size,
  execution_isolation_semaphore_max_concurrent_requests, fallback_enabled, fallback_isolation_semaphore_max_concurrent_requests,
  execution_timeout_in_milliseconds) VALUES
  ('hys-default', 'default', 50, 20, 5000, 'THREAD', 50, 5000, 10000, 1, 500, 10000);

-- APIs of the group (parent_id -1) and their published copies (parent_id = the API, one gw_api_stage row each):
-- a service route, an http:// route, a mock with response parameters, an API that needs the client's grant
INSERT IGNORE INTO gw_api (id, parent_id, group_id, hystrix_id, name, description, path, http_method, param_mode, body,
  authorized, content_type, cacheable, cachetime, mock, retryable, request_params, response_params) VALUES
  ('api-account', '-1', 'grp-demo', 'hys-default', '第三方账号', '账户服务的第三方绑定', '/demo/accounts/{identifier}', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 0, 0,
   '[{"name":"identifier","required":true,"position":"PATH","type":"String","docVisible":true,"docOrder":1},{"name":"appKey","required":true,"position":"QUERY","type":"String","defaultValue":"gateway","docVisible":true,"docOrder":2}]', '[]'),
  ('api-account-test', 'api-account', 'grp-demo', 'hys-default', '第三方账号', '账户服务的第三方绑定', '/demo/accounts/{identifier}', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 0, 0,
   '[{"name":"identifier","required":true,"position":"PATH","type":"String","docVisible":true,"docOrder":1},{"name":"appKey","required":true,"position":"QUERY","type":"String","defaultValue":"gateway","docVisible":true,"docOrder":2}]', '[]'),
  ('api-health', '-1', 'grp-demo', NULL, '健康检查', '管理服务的健康检查', '/demo/#stage#/health', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 0, 0, '[]', '[]'),
  ('api-health-test', 'api-health', 'grp-demo', NULL, '健康检查', '管理服务的健康检查', '/demo/#stage#/health', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 0, 0, '[]', '[]'),
  ('api-health-release', 'api-health', 'grp-demo', NULL, '健康检查', '管理服务的健康检查', '/demo/#stage#/health', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 0, 0, '[]', '[]'),
  ('api-mock', '-1', 'grp-demo', NULL, '模拟用户', 'Mock数据', '/demo/mock/user', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 1, 0, '[]',
   '[{"name":"name","type":"String","mockRule":"@name","docVisible":true,"docOrder":1},{"name":"age","type":"Int","mockRule":"@integer(18, 60)","docVisible":true,"docOrder":2}]'),
  ('api-mock-test', 'api-mock', 'grp-demo', NULL, '模拟用户', 'Mock数据', '/demo/mock/user', 'GET', 'MAP', 0, 0, 'JSON', 0, 60, 1, 0, '[]',
   '[{"name":"name","type":"String","mockRule":"@name","docVisible":true,"docOrder":1},{"name":"age","type":"Int","mockRule":"@integer(18, 60)","docVisible":true,"docOrder":2}]'),
  ('api-secure', '-1', 'grp-demo', NULL, '授权健康检查', '需应用授权', '/demo/secure/health', 'GET', 'MAP', 0, 1, 'JSON', 0, 60, 0, 0, '[]', '[]'),
  ('api-secure-test', 'api-secure', 'grp-demo', NULL, '授权健康检查', '需应用授权', '/demo/secure/health', 'GET', 'MAP', 0, 1, 'JSON', 0, 60, 0, 0, '[]', '[]');
INSERT IGNORE INTO gw_api_stage (id, api_id, stage, ver, ver_desc, enabled) VALUES
  ('st-account-test', 'api-account-test', 'TEST', '20260101000000000', 'seed', 1),
  ('st-health-test', 'api-health-test', 'TEST', '20260101000000000', 'seed', 1),
  ('st-health-release', 'api-health-release', 'RELEASE', '20260101000000000', 'seed', 1),
  ('st-mock-test', 'api-mock-test', 'TEST', '20260101000000000', 'seed', 1),
  ('st-secure-test', 'api-secure-test', 'TEST', '20260101000000000', 'seed', 1);
INSERT IGNORE INTO gw_api_route (id, api_id, http_method, url, route_params) VALUES
  ('rt-account', 'api-account', 'GET', 'service://account/api/v1/3rd/{identifier}', '[]'),
  ('rt-account-test', 'api-account-test', 'GET', 'service://account/api/v1/3rd/{identifier}', '[]'),
  ('rt-health', 'api-health', 'GET', 'http://127.0.0.1:8211/actuator/health', '[]'),
  ('rt-health-test', 'api-health-test', 'GET', 'http://127.0.0.1:8211/actuator/health', '[]'),
  ('rt-health-release', 'api-health-release', 'GET', 'http://127.0.0.1:8211/actuator/health', '[]'),
  ('rt-secure', 'api-secure', 'GET', 'http://127.0.0.1:8211/actuator/health', '[]'),
  ('rt-secure-test', 'api-secure-test', 'GET', 'http://127.0.0.1:8211/actuator/health', '[]');

-- external databases (DBPool, by id): the admin database itself; the hosts script's Elasticsearch (_sql)
INSERT IGNORE INTO lf_database (id, name, type, host, port, db_name, username, password, driver, url) VALUES
  ('db-admin', 'admin', 'mysql', '127.0.0.1', 3306, 'bravara_admin', 'bravara', 'bravara', 'com.mysql.cj.jdbc.Driver',
   'jdbc:mysql://127.0.0.1:3306/bravara_admin?serverTimezone=UTC&useUnicode=true&characterEncoding=utf8'),
  ('db-es', 'elasticsearch', 'elasticsearch', '127.0.0.1', 9200, NULL, NULL, NULL, NULL, 'http://127.0.0.1:9200/_sql');

-- datasources: the published APIs per stage, on the service's own database (DBPool "local"); the APIs per group
-- (${group} a name prefix); the gateway's Zipkin spans of a day, for the trace history
INSERT IGNORE INTO lf_datasource (id, name, db, sql_cmd, `virtual`) VALUES
  ('ds-api-publish', '已发布API数量', 'local',
   'select count(case when s.stage=''TEST'' then 1 end) as test_count, count(case when s.stage=''PRE'' then 1 end) as pre_count, count(case when s.stage=''RELEASE'' then 1 end) as release_count from gw_api_stage s where s.enabled=1', 0),
  ('ds-group-apis', '分组API数量', 'db-admin',
   'select g.name as group_name, count(a.id) as api_count from gw_group g join gw_api a on a.group_id=g.id where a.parent_id=''-1'' and g.name like ''${group}%'' group by g.name', 0),
  ('ds-trace-history', '网关链路', 'db-es',
   'select traceId, duration, timestamp, tags from zipkin:span-${nowDate} where localEndpoint.serviceName.keyword=''gateway'' and kind.keyword=''SERVER'' and timestamp >= ''${startTime}'' and timestamp <= ''${endTime}'' order by timestamp desc limit ${start}, ${limit}', 0);
INSERT IGNORE INTO lf_datasource_params (id, datasource_id, field, default_value) VALUES
  ('dsp-group', 'ds-group-apis', 'group', '');

-- a chart over the APIs per group
INSERT IGNORE INTO lf_chart (id, name, configs) VALUES
  ('chart-group-apis', '分组API数量', '{"datasource":[{"id":"ds-group-apis","xAxis":"group_name"}],"charts":{"type":"bar","title":"分组API数量"}}');

-- monitor solutions (bravara:monitor:rules): a Quartz scan of the gateway's Zipkin spans every 5 minutes; a realtime
-- alarm (read by the monitor service) when an API fails once within a minute
INSERT IGNORE INTO lf_monitor_solution (id, name, category, rule_level, control_id, quartz, enabled, scan, start_time, end_time,
  email, sms, rule_condition, remark, created_date) VALUES
  ('sol-quartz', '链路扫描', 'quartz', '1', 'dict-api_log', 1, 1, 5, 0, 0, NULL, NULL,
   '{"groups":[{"rules":[{"property":"trace","op":"ISTRUE"}],"op":"AND"}],"op":"AND"}', NULL, '2026-01-01 00:00:00'),
  ('sol-realtime', 'API失败告警', 'realtime', '2', 'dict-api_log', 0, 1, 0, 0, 0, 'ops@bravara.local', '13800000000',
   '{"groups":[{"rules":[{"property":"success","op":"ISFALSE"},{"property":"rate","op":"EQ","threshold":"1"},{"property":"limit","op":"EQ","threshold":"1"}],"op":"AND"}],"op":"AND"}', 'API调用失败', '2026-01-01 00:00:01');

-- Seed rows of the admin service (MySQL), run at every start after Hibernate has created the tables
-- (spring.datasource.initialization-mode=always); INSERT IGNORE keeps a second run from changing anything.

-- system config (bravara:system:config): token validity of the client apps saved here; the datasource counting
-- the published APIs per stage (MqttPublishChain)
INSERT IGNORE INTO sy_config (id, k, v, enabled) VALUES
  ('cfg-sign-access', 'sign.token.access', '7200', 1),
  ('cfg-sign-refresh', 'sign.token.refresh', '604800', 1),
  ('cfg-api-publish', 'system.index.total.api.publish', 'ds-api-publish', 1);

-- dictionaries (bravara:dict:base)
INSERT IGNORE INTO sy_dict (id, sn, name, code, parent_id, has_children) VALUES
  ('dict-contentType', 'contentType', '内容类型', '001', '-1', 0);
INSERT IGNORE INTO sy_dict_item (id, dict_id, k, v, location, enabled) VALUES
  ('di-ct-json', 'dict-contentType', 'JSON', 'JSON', 1, 1), ('di-ct-xml', 'dict-contentType', 'XML', 'XML', 2, 1),
  ('di-ct-text', 'dict-contentType', 'TEXT', '文本', 3, 1), ('di-ct-html', 'dict-contentType', 'HTML', 'HTML', 4, 1),
  ('di-ct-binary', 'dict-contentType', 'BINARY', '二进制', 5, 1);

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

-- the published APIs per stage, on the service's own database (DBPool "local")
INSERT IGNORE INTO lf_datasource (id, name, db, sql_cmd, `virtual`) VALUES
  ('ds-api-publish', '已发布API数量', 'local',
   'select count(case when s.stage=''TEST'' then 1 end) as test_count, count(case when s.stage=''PRE'' then 1 end) as pre_count, count(case when s.stage=''RELEASE'' then 1 end) as release_count from gw_api_stage s where s.enabled=1', 0);

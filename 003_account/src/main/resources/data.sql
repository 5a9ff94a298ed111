-- Seed rows of the account service (MySQL), run at every start after Hibernate has created the tables
-- (spring.datasource.initialization-mode=always); INSERT IGNORE / NOT EXISTS keep a second run from changing anything.
-- Roles are named as RoleType; admin/admin123 (ADMIN) holds every resource and button the @HasAuthorize checks of the
-- services name; user/user123 (USER) holds none. Both are also users of the authorization-server stand-in.
INSERT IGNORE INTO sy_role (id, sn, name, enabled) VALUES
  ('role-ADMIN', 'ADMIN', '超级管理员', 1), ('role-ACTUATOR', 'ACTUATOR', '监控端点', 1),
  ('role-PARTNER', 'PARTNER', '合作商', 1), ('role-USER', 'USER', '普通用户', 1);
INSERT IGNORE INTO sy_user (id, username, password, real_name, enabled) VALUES
  ('user-admin', 'admin', '$2a$10$Y/v2kGgIRLT2Ezo0E96hG.HQ7IColgonLGKUv6DnwvBhzy12M7CXa', '管理员', 1),
  ('user-user', 'user', '$2a$10$mPgcEWmgbwSWzJTq/kxqLOcPpvhc31GgB7qliSfROzQcMoG29TVny', '用户', 1);
INSERT IGNORE INTO sy_user_auth (id, user_id, identifier, sign_type) VALUES
  ('auth-admin', 'user-admin', 'admin', 'USERNAME'), ('auth-user', 'user-user', 'user', 'USERNAME');
INSERT IGNORE INTO sy_user_role (id, user_id, role_id) VALUES
  ('ur-admin', 'user-admin', 'role-ADMIN'), ('ur-user', 'user-user', 'role-USER');
INSERT IGNORE INTO sy_res (id, sn, name, location, parent_id) VALUES
  ('res-SYS_USER', 'SYS_USER', '用户管理', 1, '-1'), ('res-SYS_GROUP', 'SYS_GROUP', '分组管理', 2, '-1'), ('res-SYS_UNIT', 'SYS_UNIT', '组织管理', 3, '-1'),
  ('res-SYS_DICT', 'SYS_DICT', '数据字典', 4, '-1'), ('res-SYS_CONFIG', 'SYS_CONFIG', '系统配置', 5, '-1'), ('res-API_APP', 'API_APP', '应用管理', 6, '-1'),
  ('res-API_GROUP', 'API_GROUP', '接口分组', 7, '-1'), ('res-API_HYSTRIX', 'API_HYSTRIX', '熔断策略', 8, '-1'), ('res-API_LOG', 'API_LOG', '接口日志', 9, '-1'),
  ('res-API_SDK', 'API_SDK', 'SDK', 10, '-1'), ('res-CHART', 'CHART', '图表', 11, '-1'), ('res-DATASORUCE', 'DATASORUCE', '数据源', 12, '-1'),
  ('res-MONITOR_SOLUTION', 'MONITOR_SOLUTION', '监控方案', 13, '-1'), ('res-PLUGINS', 'PLUGINS', '插件', 14, '-1'), ('res-RPC', 'RPC', 'RPC服务', 15, '-1'),
  ('res-OPS_CONTAINER', 'OPS_CONTAINER', '容器', 16, '-1'), ('res-OPS_COMMAND_TEMPLATE', 'OPS_COMMAND_TEMPLATE', '部署模板', 17, '-1'), ('res-OPS_MACHINE', 'OPS_MACHINE', '机器', 18, '-1'),
  ('res-OPS_PROJECT', 'OPS_PROJECT', '项目', 19, '-1');
INSERT IGNORE INTO sy_res_btn (id, res_id, code, name, location) VALUES
  ('SYS_USER:btnView', 'res-SYS_USER', 'btnView', 'btnView', 1), ('SYS_USER:btnAdd', 'res-SYS_USER', 'btnAdd', 'btnAdd', 2), ('SYS_USER:btnEdit', 'res-SYS_USER', 'btnEdit', 'btnEdit', 3), ('SYS_USER:btnRemove', 'res-SYS_USER', 'btnRemove', 'btnRemove', 4),
  ('SYS_GROUP:btnView', 'res-SYS_GROUP', 'btnView', 'btnView', 1), ('SYS_GROUP:btnAdd', 'res-SYS_GROUP', 'btnAdd', 'btnAdd', 2), ('SYS_GROUP:btnEdit', 'res-SYS_GROUP', 'btnEdit', 'btnEdit', 3), ('SYS_GROUP:btnRemove', 'res-SYS_GROUP', 'btnRemove', 'btnRemove', 4),
  ('SYS_UNIT:btnView', 'res-SYS_UNIT', 'btnView', 'btnView', 1), ('SYS_UNIT:btnAdd', 'res-SYS_UNIT', 'btnAdd', 'btnAdd', 2), ('SYS_UNIT:btnEdit', 'res-SYS_UNIT', 'btnEdit', 'btnEdit', 3), ('SYS_UNIT:btnEnable', 'res-SYS_UNIT', 'btnEnable', 'btnEnable', 4), ('SYS_UNIT:btnAuth', 'res-SYS_UNIT', 'btnAuth', 'btnAuth', 5), ('SYS_UNIT:btnRemove', 'res-SYS_UNIT', 'btnRemove', 'btnRemove', 6),
  ('SYS_DICT:btnView', 'res-SYS_DICT', 'btnView', 'btnView', 1), ('SYS_DICT:btnAdd', 'res-SYS_DICT', 'btnAdd', 'btnAdd', 2), ('SYS_DICT:btnEdit', 'res-SYS_DICT', 'btnEdit', 'btnEdit', 3), ('SYS_DICT:btnRemove', 'res-SYS_DICT', 'btnRemove', 'btnRemove', 4),
  ('SYS_CONFIG:btnView', 'res-SYS_CONFIG', 'btnView', 'btnView', 1), ('SYS_CONFIG:btnAdd', 'res-SYS_CONFIG', 'btnAdd', 'btnAdd', 2), ('SYS_CONFIG:btnEdit', 'res-SYS_CONFIG', 'btnEdit', 'btnEdit', 3),
  ('API_APP:btnView', 'res-API_APP', 'btnView', 'btnView', 1), ('API_APP:btnAdd', 'res-API_APP', 'btnAdd', 'btnAdd', 2), ('API_APP:btnEdit', 'res-API_APP', 'btnEdit', 'btnEdit', 3), ('API_APP:btnRemove', 'res-API_APP', 'btnRemove', 'btnRemove', 4), ('API_APP:btnBindApi', 'res-API_APP', 'btnBindApi', 'btnBindApi', 5), ('API_APP:btnBindUser', 'res-API_APP', 'btnBindUser', 'btnBindUser', 6),
  ('API_GROUP:btnView', 'res-API_GROUP', 'btnView', 'btnView', 1), ('API_GROUP:btnAdd', 'res-API_GROUP', 'btnAdd', 'btnAdd', 2), ('API_GROUP:btnEdit', 'res-API_GROUP', 'btnEdit', 'btnEdit', 3), ('API_GROUP:btnRemove', 'res-API_GROUP', 'btnRemove', 'btnRemove', 4),
  ('API_HYSTRIX:btnView', 'res-API_HYSTRIX', 'btnView', 'btnView', 1), ('API_HYSTRIX:btnAdd', 'res-API_HYSTRIX', 'btnAdd', 'btnAdd', 2), ('API_HYSTRIX:btnEdit', 'res-API_HYSTRIX', 'btnEdit', 'btnEdit', 3), ('API_HYSTRIX:btnRemove', 'res-API_HYSTRIX', 'btnRemove', 'btnRemove', 4),
  ('API_LOG:btnView', 'res-API_LOG', 'btnView', 'btnView', 1),
  ('API_SDK:btnView', 'res-API_SDK', 'btnView', 'btnView', 1), ('API_SDK:btnSdk', 'res-API_SDK', 'btnSdk', 'btnSdk', 2),
  ('CHART:btnView', 'res-CHART', 'btnView', 'btnView', 1), ('CHART:btnAdd', 'res-CHART', 'btnAdd', 'btnAdd', 2), ('CHART:btnEdit', 'res-CHART', 'btnEdit', 'btnEdit', 3), ('CHART:btnRemove', 'res-CHART', 'btnRemove', 'btnRemove', 4),
  ('DATASORUCE:btnView', 'res-DATASORUCE', 'btnView', 'btnView', 1), ('DATASORUCE:btnAdd', 'res-DATASORUCE', 'btnAdd', 'btnAdd', 2), ('DATASORUCE:btnEdit', 'res-DATASORUCE', 'btnEdit', 'btnEdit', 3), ('DATASORUCE:btnRemove', 'res-DATASORUCE', 'btnRemove', 'btnRemove', 4),
  ('MONITOR_SOLUTION:btnView', 'res-MONITOR_SOLUTION', 'btnView', 'btnView', 1), ('MONITOR_SOLUTION:btnAdd', 'res-MONITOR_SOLUTION', 'btnAdd', 'btnAdd', 2), ('MONITOR_SOLUTION:btnEdit', 'res-MONITOR_SOLUTION', 'btnEdit', 'btnEdit', 3), ('MONITOR_SOLUTION:btnEnable', 'res-MONITOR_SOLUTION', 'btnEnable', 'btnEnable', 4), ('MONITOR_SOLUTION:btnRemove', 'res-MONITOR_SOLUTION', 'btnRemove', 'btnRemove', 5),
  ('PLUGINS:btnView', 'res-PLUGINS', 'btnView', 'btnView', 1), ('PLUGINS:btnEnable', 'res-PLUGINS', 'btnEnable', 'btnEnable', 2),
  ('RPC:btnView', 'res-RPC', 'btnView', 'btnView', 1), ('RPC:btnRemove', 'res-RPC', 'btnRemove', 'btnRemove', 2),
  ('OPS_CONTAINER:btnView', 'res-OPS_CONTAINER', 'btnView', 'btnView', 1), ('OPS_CONTAINER:btnRun', 'res-OPS_CONTAINER', 'btnRun', 'btnRun', 2),
  ('OPS_COMMAND_TEMPLATE:btnView', 'res-OPS_COMMAND_TEMPLATE', 'btnView', 'btnView', 1), ('OPS_COMMAND_TEMPLATE:btnAdd', 'res-OPS_COMMAND_TEMPLATE', 'btnAdd', 'btnAdd', 2), ('OPS_COMMAND_TEMPLATE:btnEdit', 'res-OPS_COMMAND_TEMPLATE', 'btnEdit', 'btnEdit', 3), ('OPS_COMMAND_TEMPLATE:btnRemove', 'res-OPS_COMMAND_TEMPLATE', 'btnRemove', 'btnRemove', 4), ('OPS_COMMAND_TEMPLATE:btnCmd', 'res-OPS_COMMAND_TEMPLATE', 'btnCmd', 'btnCmd', 5),
  ('OPS_MACHINE:btnView', 'res-OPS_MACHINE', 'btnView', 'btnView', 1), ('OPS_MACHINE:btnAdd', 'res-OPS_MACHINE', 'btnAdd', 'btnAdd', 2), ('OPS_MACHINE:btnEdit', 'res-OPS_MACHINE', 'btnEdit', 'btnEdit', 3), ('OPS_MACHINE:btnRemove', 'res-OPS_MACHINE', 'btnRemove', 'btnRemove', 4),
  ('OPS_PROJECT:btnView', 'res-OPS_PROJECT', 'btnView', 'btnView', 1), ('OPS_PROJECT:btnAdd', 'res-OPS_PROJECT', 'btnAdd', 'btnAdd', 2), ('OPS_PROJECT:btnEdit', 'res-OPS_PROJECT', 'btnEdit', 'btnEdit', 3), ('OPS_PROJECT:btnRemove', 'res-OPS_PROJECT', 'btnRemove', 'btnRemove', 4), ('OPS_PROJECT:btnEnv', 'res-OPS_PROJECT', 'btnEnv', 'btnEnv', 5), ('OPS_PROJECT:btnCmd', 'res-OPS_PROJECT', 'btnCmd', 'btnCmd', 6);
INSERT INTO sy_role_res (role_id, res_id) SELECT 'role-ADMIN', r.id FROM sy_res r
  WHERE r.id LIKE 'res-%' AND NOT EXISTS (SELECT 1 FROM sy_role_res x WHERE x.role_id = 'role-ADMIN' AND x.res_id = r.id);
INSERT IGNORE INTO sy_role_res_btn (id, role_id, res_id, btn_id) SELECT CONCAT('ADMIN:', b.id), 'role-ADMIN', b.res_id, b.id
  FROM sy_res_btn b WHERE b.res_id LIKE 'res-%';

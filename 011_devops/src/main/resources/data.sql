-- Seed rows of the devops service (MySQL), run at every start after Hibernate has created the tables
-- (spring.datasource.initialization-mode=always); INSERT IGNORE keeps a second run from changing anything.
-- Stages: the one with a NULL sn is the default environment (a module config saved without stageSn); the others
-- are the profiles a config can be saved and synced for. No API creates projects, so the modules' project is seeded:
-- its config lands in Consul KV under config/application[,{stageSn}]/data.
INSERT IGNORE INTO ops_stage (id, sn, name) VALUES
  ('stage-default', NULL, '默认环境'), ('stage-dev', 'dev', '开发环境'), ('stage-test', 'test', '测试环境'), ('stage-prod', 'prod', '正式环境');
INSERT IGNORE INTO ops_project (id, name, prefix, format, data_key, context) VALUES
  ('project-application', 'application', 'config', 'YAML', 'data', 'application');

#!/usr/bin/env bash
# Check of hosts.sh: after it every host answers its own protocol, and a second run starts or installs nothing.
set -euo pipefail
cd "$(dirname "$0")"
bash hosts.sh
second=$(bash hosts.sh)
if grep -v 'skipped: already answers' <<<"$second"; then echo "FAIL: the second run changed something"; exit 1; fi
command -v curl >/dev/null || apt-get install -y -qq curl >/dev/null
check() { if "${@:2}" >/dev/null 2>&1; then echo "ok   $1"; else echo "FAIL $1"; exit 1; fi; }
tcp() { (exec 3<>"/dev/tcp/127.0.0.1/$1"); }
check "mariadb: bravara/bravara on database bravara" mariadb -h127.0.0.1 -ubravara -pbravara bravara -e 'select 1'
check "redis: PING" bash -c '[ "$(redis-cli -h 127.0.0.1 ping)" = PONG ]'
check "rabbitmq: 127.0.0.1:5672" tcp 5672
check "mosquitto: 127.0.0.1:1883" tcp 1883
check "zookeeper: 127.0.0.1:2181" tcp 2181
check "greenmail: SMTP 127.0.0.1:3025" tcp 3025
check "consul replacement: status leader" curl -fs http://127.0.0.1:9500/v1/status/leader
check "consul replacement: uaa registered and passing" \
  bash -c 'curl -fs "http://127.0.0.1:9500/v1/health/service/uaa?passing" | grep -q "\"Service\":\"uaa\""'
check "uaa stand-in: client_credentials token" bash -c 'curl -fs -d grant_type=client_credentials \
  -d client_id=account -d client_secret=account-secret http://localhost:8215/uaa/oauth/token | grep -q access_token'
check "elasticsearch replacement: GET /_cluster/health" bash -c 'curl -fs http://127.0.0.1:9200/_cluster/health | grep -q "\"status\":\"green\""'
check "elasticsearch replacement: POST /_sql" bash -c 'curl -fs -XPUT "http://127.0.0.1:9200/hosts:check:doc/_doc/1" -H "Content-Type: application/json" \
  -d "{\"n\":1}" >/dev/null && curl -fs -XPOST http://127.0.0.1:9200/_sql -H "Content-Type: application/json" \
  -d "select count(*) as c from hosts:check:* where n = 1" | grep -q "\"c\":{\"value\":1}" &&
  curl -fs -XDELETE "http://127.0.0.1:9200/hosts:check:doc" >/dev/null'
check "mongo: isMaster (wire protocol) on 127.0.0.1:27017" bash -c 'exec 3<>/dev/tcp/127.0.0.1/27017
  printf "\x3a\0\0\0\x01\0\0\0\0\0\0\0\xd4\x07\0\0\0\0\0\0admin.\$cmd\0\0\0\0\0\x01\0\0\0\x13\0\0\0\x10isMaster\0\x01\0\0\0\0" >&3
  timeout 5 head -c 64 <&3 | grep -aq ismaster'
check "sms replacement: GET /sent" bash -c 'curl -fs http://127.0.0.1:9700/sent | grep -q "^\["'
check "docker stand-in: GET /containers/json?all=1" \
  bash -c 'curl -fs "http://127.0.0.1:2375/containers/json?all=1" | grep -q "\"Names\":\[\"/bravara-gateway\"\]"'
check "zipkin: POST /api/v2/spans, GET /api/v2/trace/{id}" bash -c 'id=$(printf "%016x" $RANDOM$RANDOM$RANDOM)
  curl -fs -H "Content-Type: application/json" -d "[{\"traceId\":\"$id\",\"id\":\"$id\",\"name\":\"check\",
  \"timestamp\":$(date +%s)000000,\"duration\":1000,\"localEndpoint\":{\"serviceName\":\"hosts-check\"}}]" \
  http://127.0.0.1:9411/api/v2/spans && sleep 1 && curl -fs "http://127.0.0.1:9411/api/v2/trace/$id" | grep -q hosts-check'
check "ssh: OpenSSH banner on 127.0.0.1:2222, user bravara" bash -c 'exec 3<>/dev/tcp/127.0.0.1/2222
  timeout 5 head -c 15 <&3 | grep -q "^SSH-2.0-OpenSSH" && id bravara'
echo "all hosts answer; the second run changed nothing"

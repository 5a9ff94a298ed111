#!/usr/bin/env bash
# Starts, on loopback, the hosts the services reach: installs what is missing (Debian packages; the project's own
# replacement and stand-in are built with Maven), starts what does not answer yet, waits until each answers, and
# prints what it installed, started or skipped. Idempotent: a second run changes nothing. Runs as root.
# "hosts.sh stop" (or hosts-stop.sh) stops what this script started, from the pid files and markers it keeps in
# $BRAVARA_HOSTS_DIR; hosts that already answered are left alone. Logs: $BRAVARA_HOSTS_DIR/NAME.log.
# To add a host: write start_NAME (and stop_NAME when killing its pid is not the way) and add NAME to HOSTS.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${BRAVARA_HOSTS_DIR:-/tmp/bravara-hosts}
HOSTS=${HOSTS:-"mariadb redis rabbitmq mosquitto zookeeper consul uaa greenmail elasticsearch mongo sms docker zipkin ssh"}
mkdir -p "$RUN"

say() { printf '%-10s %s\n' "$1" "$2"; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
await_port() { # name port seconds
  local i
  for ((i = 0; i < $3 * 2; i++)); do
    answers "$2" && return 0
    kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null || break
    sleep 0.5
  done
  say "$1" "did not answer on 127.0.0.1:$2; log: $RUN/$1.log"; tail -20 "$RUN/$1.log"; exit 1
}
spawn() { # name command...: runs in the background, pid in $RUN/name.pid, output in $RUN/name.log
  local name=$1; shift
  nohup setsid "$@" >"$RUN/$name.log" 2>&1 </dev/null &
  echo $! >"$RUN/$name.pid"
}
installed() { dpkg-query -W -f='${Status}' "$1" 2>/dev/null | grep -q 'ok installed'; }
APT_UPDATED=
apt_install() { # debian packages...
  local p missing=()
  for p; do installed "$p" || missing+=("$p"); done
  ((${#missing[@]})) || return 0
  if [ ! -e /usr/sbin/policy-rc.d ]; then # packages must not start services themselves: this script starts them
    printf '#!/bin/sh\nexit 101\n' >/usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
    trap 'rm -f /usr/sbin/policy-rc.d' EXIT
  fi
  [ -n "$APT_UPDATED" ] || { apt-get -o DPkg::Lock::Timeout=900 update -qq; APT_UPDATED=1; }
  DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=900 install -y -qq --no-install-recommends \
    "${missing[@]}" >"$RUN/apt.log" 2>&1 || { tail -30 "$RUN/apt.log"; exit 1; }
  say install "${missing[*]}"
}
skip() { say "$1" "skipped: already answers on 127.0.0.1:$2"; }

start_mariadb() {
  apt_install mariadb-server
  if answers 3306; then skip mariadb 3306; else
    install -d -o mysql -g mysql /run/mysqld
    spawn mariadb mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306
    await_port mariadb 3306 60
    say mariadb "started on 127.0.0.1:3306"
  fi
  if [ -z "$(mariadb -N -e "select 1 from mysql.user where user='bravara' limit 1")" ] ||
     [ -z "$(mariadb -N -e "show databases like 'bravara'")" ]; then
    mariadb -e "CREATE DATABASE IF NOT EXISTS bravara CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
      CREATE USER IF NOT EXISTS 'bravara'@'localhost' IDENTIFIED BY 'bravara';
      CREATE USER IF NOT EXISTS 'bravara'@'127.0.0.1' IDENTIFIED BY 'bravara';
      GRANT ALL PRIVILEGES ON *.* TO 'bravara'@'localhost'; GRANT ALL PRIVILEGES ON *.* TO 'bravara'@'127.0.0.1';"
    say mariadb "created database bravara and user bravara/bravara"
  fi
}

start_redis() {
  apt_install redis-server
  if answers 6379; then skip redis 6379; return; fi
  spawn redis redis-server --bind 127.0.0.1 --port 6379 --save '' --appendonly no --dir "$RUN"
  await_port redis 6379 30
  say redis "started on 127.0.0.1:6379"
}

RABBIT_ENV=(RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 RABBITMQ_NODE_PORT=5672
  ERL_EPMD_ADDRESS=127.0.0.1 "RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS=-kernel inet_dist_use_interface {127,0,0,1}")
start_rabbitmq() {
  apt_install rabbitmq-server
  if answers 5672; then skip rabbitmq 5672; return; fi
  spawn rabbitmq env "${RABBIT_ENV[@]}" rabbitmq-server
  touch "$RUN/rabbitmq.started"
  await_port rabbitmq 5672 120
  say rabbitmq "started on 127.0.0.1:5672 (guest/guest)"
}
stop_rabbitmq() {
  env "${RABBIT_ENV[@]}" rabbitmqctl -n rabbit@localhost stop >/dev/null 2>&1 || true
  epmd -kill >/dev/null 2>&1 || true
}

start_mosquitto() {
  apt_install mosquitto
  if answers 1883; then skip mosquitto 1883; return; fi
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\npersistence false\nuser root\n' >"$RUN/mosquitto.conf"
  spawn mosquitto mosquitto -c "$RUN/mosquitto.conf"
  await_port mosquitto 1883 30
  say mosquitto "started on 127.0.0.1:1883 (anonymous)"
}

start_zookeeper() {
  apt_install zookeeper
  if answers 2181; then skip zookeeper 2181; return; fi
  mkdir -p "$RUN/zookeeper"
  printf 'tickTime=2000\ndataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' \
    "$RUN/zookeeper" >"$RUN/zoo.cfg"
  local cp=/etc/zookeeper/conf:/usr/share/java/zookeeper.jar:/usr/share/java/slf4j-log4j12.jar:/usr/share/java/log4j-1.2.jar
  spawn zookeeper java -Xmx256m -Dzookeeper.root.logger=INFO,CONSOLE -cp "$cp" \
    org.apache.zookeeper.server.quorum.QuorumPeerMain "$RUN/zoo.cfg"
  await_port zookeeper 2181 60
  say zookeeper "started on 127.0.0.1:2181"
}

stub_jar() { # module: builds stubs/<module> when its jar is missing or older than its sources; copies it to $RUN
  local dir="$ROOT/stubs/$1" jar="$ROOT/stubs/$1/target/stub-$1.jar"
  if [ ! -f "$jar" ] || [ -n "$(find "$dir/pom.xml" "$dir/src/main" "$ROOT/pom.xml" -newer "$jar" -print -quit)" ]; then
    mvn -B -q -f "$dir/pom.xml" package -DskipTests >"$RUN/build-$1.log" 2>&1 || { tail -30 "$RUN/build-$1.log"; exit 1; }
    say build "stubs/$1 -> $jar"
  fi
  cp "$jar" "$RUN/stub-$1.jar" # run a copy: a later mvn build may rewrite target/
}

start_consul() {
  if answers 9500; then skip consul 9500; return; fi
  stub_jar consul
  spawn consul java -Xmx128m -jar "$RUN/stub-consul.jar" 9500 127.0.0.1
  await_port consul 9500 30
  say consul "started the Consul replacement on 127.0.0.1:9500"
}

start_uaa() {
  if answers 8215; then skip uaa 8215; return; fi
  stub_jar uaa
  spawn uaa java -Xmx256m -jar "$RUN/stub-uaa.jar"
  await_port uaa 8215 120
  say uaa "started the authorization-server stand-in on http://localhost:8215/uaa"
}

start_greenmail() { # SMTP only, for the account service's reset mail
  if answers 3025; then skip greenmail 3025; return; fi
  local jar="$HOME/.m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar"
  [ -f "$jar" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15 >"$RUN/build-greenmail.log" 2>&1
  spawn greenmail java -Xmx64m -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 -jar "$jar"
  await_port greenmail 3025 30
  say greenmail "started GreenMail SMTP on 127.0.0.1:3025"
}

start_elasticsearch() { # REST and _sql on one port, documents in memory (no transport protocol)
  if answers 9200; then skip elasticsearch 9200; return; fi
  stub_jar elasticsearch
  spawn elasticsearch java -Xmx384m -jar "$RUN/stub-elasticsearch.jar" 9200 127.0.0.1
  await_port elasticsearch 9200 30
  say elasticsearch "started the Elasticsearch replacement on http://127.0.0.1:9200 (SQL: /_sql)"
}

start_mongo() { # the served in-memory MongoDB wire server, for the monitor's API logs
  if answers 27017; then skip mongo 27017; return; fi
  stub_jar mongo
  spawn mongo java -Xmx256m -jar "$RUN/stub-mongo.jar" 27017 127.0.0.1
  await_port mongo 27017 30
  say mongo "started mongo-java-server (in memory) on 127.0.0.1:27017"
}

start_sms() { # records the GETs of the monitor's alarm SMS; GET /sent shows them
  if answers 9700; then skip sms 9700; return; fi
  stub_jar sms
  spawn sms java -Xmx64m -jar "$RUN/stub-sms.jar" 9700 127.0.0.1
  await_port sms 9700 30
  say sms "started the SMS gateway replacement on http://127.0.0.1:9700/ (GET /sent)"
}

start_docker() { # the Docker Engine API calls of devops, over containers held in memory
  if answers 2375; then skip docker 2375; return; fi
  stub_jar docker
  spawn docker java -Xmx64m -jar "$RUN/stub-docker.jar" 2375 127.0.0.1
  await_port docker 2375 30
  say docker "started the Docker Engine API stand-in on http://127.0.0.1:2375"
}

ZIPKIN_VERSION=3.5.1
start_zipkin() { # the served Zipkin server (exec jar from Maven Central), spans stored in the Elasticsearch above
  if answers 9411; then skip zipkin 9411; return; fi
  local jar="$HOME/.m2/repository/io/zipkin/zipkin-server/$ZIPKIN_VERSION/zipkin-server-$ZIPKIN_VERSION-exec.jar"
  [ -f "$jar" ] || mvn -B -q dependency:get -Dartifact=io.zipkin:zipkin-server:$ZIPKIN_VERSION:jar:exec >"$RUN/build-zipkin.log" 2>&1
  spawn zipkin env STORAGE_TYPE=elasticsearch ES_HOSTS=http://127.0.0.1:9200 \
    java -Xmx384m -jar "$jar" '--armeria.ports[0].ip=127.0.0.1' '--armeria.ports[0].port=9411'
  await_port zipkin 9411 120
  say zipkin "started Zipkin $ZIPKIN_VERSION on http://127.0.0.1:9411 (spans in Elasticsearch, zipkin:span-*)"
}

start_ssh() { # Debian's sshd on its own port, keys and config (leaves any system sshd alone); user bravara/bravara
  apt_install openssh-server
  if ! id bravara >/dev/null 2>&1; then
    useradd -m -s /bin/bash bravara && echo bravara:bravara | chpasswd
    say ssh "created user bravara (password bravara)"
  fi
  if answers 2222; then skip ssh 2222; return; fi
  mkdir -p "$RUN/ssh" && install -d -m 0755 /run/sshd
  [ -f "$RUN/ssh/host_rsa_key" ] || ssh-keygen -q -t rsa -b 3072 -N '' -f "$RUN/ssh/host_rsa_key"
  # devops' SSH library (Ganymed) knows only ssh-rsa host keys, SHA-1 key exchanges and MACs: allow them too
  printf '%s\n' "Port 2222" "ListenAddress 127.0.0.1" "HostKey $RUN/ssh/host_rsa_key" "PidFile $RUN/ssh/sshd.pid" \
    "UsePAM no" "PasswordAuthentication yes" "KbdInteractiveAuthentication no" "PermitRootLogin no" \
    "AllowUsers bravara" "HostKeyAlgorithms +ssh-rsa" "PubkeyAcceptedAlgorithms +ssh-rsa" \
    "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1" \
    "MACs +hmac-sha1" "Subsystem sftp internal-sftp" >"$RUN/ssh/sshd_config"
  spawn ssh /usr/sbin/sshd -D -e -f "$RUN/ssh/sshd_config"
  await_port ssh 2222 30
  say ssh "started sshd on 127.0.0.1:2222 (user bravara, password bravara)"
}

stop() { # name: stop_NAME if started with a marker, else SIGTERM to the pid it was spawned with
  local pid
  if [ -f "$RUN/$1.started" ]; then "stop_$1"; say "$1" stopped
  elif [ -f "$RUN/$1.pid" ] && pid=$(cat "$RUN/$1.pid") && kill "$pid" 2>/dev/null; then
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    say "$1" "stopped (pid $pid)"
  fi
  rm -f "$RUN/$1.started" "$RUN/$1.pid"
}

if [ "${1:-}" = stop ]; then
  for host in $(printf '%s\n' $HOSTS | tac); do stop "$host"; done
  exit 0
fi
command -v java >/dev/null || apt_install default-jdk-headless
for host in $HOSTS; do "start_$host"; done

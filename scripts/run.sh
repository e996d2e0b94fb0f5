#!/usr/bin/env bash
# Starts the whole program on this machine: MariaDB (scripts/mariadb.sh), the Eureka server
# (stubs/eureka) on port 8761, and Tomcat 9 on port 8080 with the war at / (service app) and again
# at /script and /im (the stand-in services). `scripts/run.sh stop` stops Tomcat and Eureka.
set -eu
cd "$(dirname "$0")/.."
run=target/run
export CATALINA_PID=$run/tomcat.pid
if [ "${1:-start}" = stop ]; then
  if [ -f "$CATALINA_PID" ]; then $run/tomcat/bin/catalina.sh stop 20 -force || true; fi
  if [ -f $run/eureka.pid ]; then kill "$(cat $run/eureka.pid)" 2>/dev/null || true; rm -f $run/eureka.pid; fi
  exit 0
fi
wait_for() {
  for _ in $(seq 180); do curl -s -o /dev/null "$1" && return 0; sleep 1; done
  echo "no answer from $1" >&2
  return 1
}
bash scripts/mariadb.sh
mvn -B -q package -DskipTests
mvn -B -q -f stubs/eureka/pom.xml package
mkdir -p $run
nohup java -jar stubs/eureka/target/eureka-server.jar > $run/eureka.log 2>&1 &
echo $! > $run/eureka.pid
wait_for http://localhost:8761/eureka/apps
rm -rf $run/tomcat && mkdir -p $run/tomcat
tar xzf target/hosts/tomcat.tar.gz -C $run/tomcat --strip-components=1
rm -rf $run/tomcat/webapps/*
for name in ROOT script im; do cp target/app.war $run/tomcat/webapps/$name.war; done
$run/tomcat/bin/catalina.sh start
wait_for http://localhost:8080/
echo "Started: Eureka at http://localhost:8761, the services at http://localhost:8080/ (app), /script and /im."
echo "Logs: $run/eureka.log, $run/tomcat/logs/catalina.out. Stop with: scripts/run.sh stop"

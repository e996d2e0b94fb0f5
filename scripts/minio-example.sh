#!/usr/bin/env bash
# Starts s3proxy (from Maven Central, settings in stubs/s3proxy.conf) on port 8002, runs
# dfs.MinioExample against it, then stops s3proxy.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -jar target/hosts/s3proxy.jar --properties stubs/s3proxy.conf > target/s3proxy.log 2>&1 &
pid=$!
trap 'kill $pid' EXIT
for _ in $(seq 60); do curl -s -o /dev/null http://127.0.0.1:8002/ && break; sleep 1; done
mvn -B -q exec:java -Dexec.mainClass=dfs.MinioExample

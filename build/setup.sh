#!/usr/bin/env bash
# Installs what a fresh machine lacks (Debian's aapt, framework-res and RabbitMQ) and starts the
# local broker that the app, the back-end stand-in and the tests connect to.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res rabbitmq-server
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  # the node registers a few seconds after -detached returns; await_startup needs it registered
  for _ in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
  rabbitmqctl -q await_startup
fi

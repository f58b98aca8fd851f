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
  timeout 120 rabbitmqctl -q await_startup
fi

#!/usr/bin/env bash
# Stand-in for the config server, which can't be reached from here: python3's stock http.server
# serves this folder on 127.0.0.1, so <app key>/config.json answers
# http://127.0.0.1:PORT/<app key>/config.json. Point PayloadBuilder.sdkConfigUrl at
# "http://127.0.0.1:PORT/%s/config.json" before the core's init. PORT is $1, default 8765.
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1

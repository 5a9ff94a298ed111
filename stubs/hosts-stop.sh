#!/usr/bin/env bash
# Stops the hosts that hosts.sh started (see hosts.sh); hosts it found already running are left alone.
exec bash "$(dirname "$0")/hosts.sh" stop

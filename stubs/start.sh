#!/usr/bin/env bash
# Builds the mod and starts it in the stand-in game (standin.Launcher), together with the presence
# replacement (standin.PresenceServer, loopback port 8765) and the media-session stand-in
# (standin.MediaSession over stubs/playlist.txt). Needs a display: run it under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.PresenceServer 8765 &
PRESENCE=$!
trap 'kill $PRESENCE' EXIT
sleep 1
java -cp "$CP" -Dcalmera.endpoint=http://127.0.0.1:8765/mod/api.php \
    -Dcalmera.music.helper="java -cp target/classes standin.MediaSession stubs/playlist.txt" standin.Launcher

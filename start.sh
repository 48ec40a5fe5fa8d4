#!/usr/bin/env bash
# Starts the panel program under Robolectric as its host (see README): builds, then runs
# com.alvavia.purifylcd.host.PanelHost outside surefire so that it reads typed input.
set -euo pipefail
cd "$(dirname "$0")"
UPDATE_PORT=${UPDATE_PORT:-8765}
SSO_PORT=${SSO_PORT:-18480}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test
# The update-server stand-in on loopback (stubs/update-server), serving UPDATE_DIR (default: its
# demo, which offers the panel's own build as a newer app); the log is target/update-server.log.
python3 stubs/update-server/server.py "${UPDATE_DIR:-stubs/update-server/demo}" "$UPDATE_PORT" > target/update-server.log 2>&1 &
UPDATE_SERVER_PID=$!
trap 'kill $UPDATE_SERVER_PID' EXIT
# The SSO stand-in on loopback (stubs/ssoserver): REST on SSO_PORT (default 18480), its WebSocket on
# SSO_PORT+1; the panel's cloud link and adoption go to it; the log is target/sso-server.log.
java -cp "target/classes:$(cat target/test.cp)" ssoserver.SsoServer "$SSO_PORT" > target/sso-server.log 2>&1 &
SSO_SERVER_PID=$!
trap 'kill $UPDATE_SERVER_PID $SSO_SERVER_PID' EXIT
# The board stand-in (stubs/board): the STM board on a pty linked at /dev/ttyMT2 (root, socat) on
# firmware BOARD_VERSION (default 1.20, the bundled image; an older one gets flashed); it reads its
# values from target/board-values.txt and commands from target/board.ctl; the log is target/board.log.
python3 stubs/board/board.py --version "${BOARD_VERSION:-1.20}" --values target/board-values.txt \
  --control target/board.ctl < /dev/null > target/board.log 2>&1 &
BOARD_PID=$!
trap 'kill $UPDATE_SERVER_PID $SSO_SERVER_PID $BOARD_PID' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Dpanel.screen="${PANEL_SCREEN:-target/screen.png}" \
  -Dpanel.update.server="http://127.0.0.1:$UPDATE_PORT/api/firmware/" \
  -Dsso.api="http://127.0.0.1:$SSO_PORT/api/" -Dsso.ws="ws://127.0.0.1:$((SSO_PORT + 1))/ws/" \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
  org.junit.runner.JUnitCore com.alvavia.purifylcd.host.PanelHost

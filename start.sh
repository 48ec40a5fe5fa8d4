#!/usr/bin/env bash
# Starts the panel program under Robolectric as its host (see README): builds, then runs
# com.alvavia.purifylcd.host.PanelHost outside surefire so that it reads typed input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Dpanel.screen="${PANEL_SCREEN:-target/screen.png}" \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
  org.junit.runner.JUnitCore com.alvavia.purifylcd.host.PanelHost

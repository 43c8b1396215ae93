#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE workbench with it (workspace: ws/). Under xvfb-run when there is no DISPLAY.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
run=(java -jar runtime/target/eclipse/plugins/org.eclipse.equinox.launcher.jar -data ws
	-perspective org.eclipse.debug.ui.DebugPerspective -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"
fi
exec "${run[@]}"

#!/bin/sh
# Start a real Eclipse IDE workbench with this plug-in installed (needs a display; headless: xvfb-run ./start.sh).
# It reuses the OSGi runtime that `mvn verify` (build.sh) assembled for the tests: target/work/configuration/config.ini.
set -e
cd "$(dirname "$0")"
[ -f target/work/configuration/config.ini ] || ./build.sh
# stubs/ stands in for VirtualBox and the emulator's launchpad when VirtualBox is not installed
command -v VBoxManage >/dev/null || export PATH="$PWD/stubs:$PATH"
FW=$(sed -n 's/^osgi.framework=file\\:\(.*\)/\1/p' target/work/configuration/config.ini)
exec java -jar "$FW" -configuration target/work/configuration -clean -consoleLog \
  -application org.eclipse.ui.ide.workbench -data "${WORKSPACE:-target/workspace}" "$@"

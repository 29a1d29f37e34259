#!/usr/bin/env bash
# Stand-in for the Omnis Studio install that codegen's Axis2 route expects: lays out a studio home
#   <home>/java/axis/ant    runs Debian's ant (the Studio ships its own Ant in java/axis)
#   <home>/java/axis/lib/   the Axis2 jars (and the rest of webcore's runtime jars) that Maven resolved
#   <home>/java/build/      where WSDL2Java writes and ant builds
# Usage: bash stubs/studio-home.sh [home]   (default: target/studio). Nothing of it is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
home=${1:-target/studio}
mkdir -p "$home/java/axis/lib" "$home/java/build"
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$home/java/axis/lib"
cat > "$home/java/axis/ant" <<'ANT'
#!/bin/sh
# Stand-in for the Studio's Ant: Debian's ant, whatever ANT_HOME the caller sets.
ANT_HOME=/usr/share/ant exec /usr/share/ant/bin/ant "$@"
ANT
chmod +x "$home/java/axis/ant"
echo "$home"

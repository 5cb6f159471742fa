#!/usr/bin/env bash
# Starts the app: the server stand-in on 127.0.0.1, the phone stand-ins, then MainActivity under Robolectric
# (src/test/java/com/torterex/android/StartApp.kt), printing what the screen shows. Native graphics (for the
# picture of the screen) load on x86_64 here; elsewhere the picture is skipped.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode "$@"

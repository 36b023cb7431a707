#!/usr/bin/env bash
# One entry point: `bash build/run.sh test` builds and runs every test; `bash build/run.sh start` starts the
# app under Robolectric against the stand-in backend (stubs/) and saves a screenshot.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "${@:2}" ;;
    *) echo "usage: bash build/run.sh [test|start]" >&2; exit 2 ;;
esac

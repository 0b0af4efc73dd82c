#!/usr/bin/env bash
# Compiles every source, the exclusion list ignored, and prints the remaining errors per file
# (not run by CI). Output goes to a separate build folder so the normal build is left alone.
set -u
cd "$(dirname "$0")/.."
log=$(mktemp)
mvn -B -q -Pall-sources compile > "$log" 2>&1
grep -E '^\[ERROR\] .*\.(kt|java)' "$log" | sed -E 's/^\[ERROR\] //; s#.*/app-src/#src/main/java/#' \
  | sort -u | awk -F'[:\\[]' '{ if ($1 != last) { print "== " $1; last = $1 } print "   " $0 }'
echo "files with errors: $(grep -E '^\[ERROR\] .*\.(kt|java)' "$log" | sed -E 's/^\[ERROR\] //; s#.*/app-src/##; s/[:\[].*//' | sort -u | wc -l)"
rm -f "$log"

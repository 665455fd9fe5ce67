#!/bin/bash
# Compiles every file under src/main/java, left out or not, and writes javac's errors to DIR/errors.log; prints
# the error count per file, or for the files whose paths match PATTERN. Usage: build/errors.sh DIR [PATTERN]
set -e
t=$(realpath -m "$1")
mvn -q -B -Dbuild.dir="$t" generate-sources dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$t/cp.txt"
mkdir -p "$t/empty"; rm -rf "$t/ec"; mkdir -p "$t/ec"
find src/main/java "$t/generated-sources/r" stubs/java -name '*.java' > "$t/every.txt"
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -implicit:none \
  -sourcepath "$t/empty" -cp "$t/classes:$(cat "$t/cp.txt")" -d "$t/ec" @"$t/every.txt" > "$t/errors.log" 2>&1 || true
grep -oE "^[^ ]+\.java:[0-9]+: error" "$t/errors.log" | cut -d: -f1 | grep -E "${2:-.}" | sort | uniq -c | sort -rn || true

#!/bin/bash
# Rewrites the compiler plugin's <excludes> in pom.xml: compiles src/main/java with javac, leaves out each file
# that has an error, and repeats until the rest compiles. Usage: build/excludes.sh [build dir, default target]
set -e
t=$(realpath -m "${1:-target}")
mvn -q -B -Dbuild.dir="$t" generate-sources dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$t/cp.txt"
root=src/main/java
find $root -name '*.java' | sort > "$t/all.txt"
find "$t/generated-sources/r" stubs/java -name '*.java' 2>/dev/null | sort > "$t/fixed.txt"
cp "$t/all.txt" "$t/in.txt"
mkdir -p "$t/xc" "$t/empty"
while :; do
  rm -rf "$t/xc"; mkdir -p "$t/xc"
  if javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -implicit:none -sourcepath "$t/empty" \
       -cp "$t/classes:$(cat "$t/cp.txt")" -d "$t/xc" @"$t/in.txt" @"$t/fixed.txt" > "$t/javac.log" 2>&1; then
    break
  fi
  grep -oE "^[^ ]+\.java:[0-9]+: error" "$t/javac.log" | cut -d: -f1 | sort -u > "$t/bad.txt"
  if grep -v "^$root/" "$t/bad.txt"; then echo "errors outside $root (see $t/javac.log)"; exit 1; fi
  [ -s "$t/bad.txt" ] || { cat "$t/javac.log"; exit 1; }
  comm -23 "$t/in.txt" "$t/bad.txt" > "$t/in.new"; mv "$t/in.new" "$t/in.txt"
  echo "left out $(wc -l < "$t/bad.txt") more"
done
comm -23 "$t/all.txt" "$t/in.txt" | sed "s#^$root/##" > "$t/excludes.txt"
python3 - "$t/excludes.txt" <<'PY'
import re, sys
ex = open(sys.argv[1]).read().split()
pom = open('pom.xml').read()
lines = ''.join('            <exclude>%s</exclude>\n' % e for e in ex)
pom = re.sub(r'(rewrites this list -->\n)(?:\s*<exclude>[^<]*</exclude>\n)*', lambda m: m.group(1) + lines, pom)
open('pom.xml', 'w').write(pom)
print('%d files left out of the build' % len(ex))
PY

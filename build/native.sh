#!/bin/bash
# Builds each stand-in native library stubs/native/NAME.c into ${1:-target}/native/libNAME.so (JNI, for the host JVM).
set -e
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p ${1:-target}/native
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "${1:-target}/native/lib$n.so" "$c"
done

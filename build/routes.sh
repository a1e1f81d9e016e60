#!/bin/bash
# ARouter's route classes (com.alibaba.android.arouter.routes.ARouter$$Root$$app, ...): arouter-compiler runs as an
# annotation processor over the compiled Kotlin classes that carry @Route (kapt is not set up), writing Java sources
# into the source folder that javac compiles next.
# Usage: routes.sh <source folder> <classes folder> <compile classpath> <processor classpath>
set -euo pipefail
src=$1; classes=$2; cp=$3; pcp=$4
names=$(grep -rl --include=*.kt '^@Route' "$src" | while read -r f; do
  echo "$(sed -n 's/^package \([^ ;]*\).*/\1/p' "$f" | head -1).$(basename "$f" .kt)"; done)
[ -z "$names" ] && exit 0
out=$(mktemp -d)
if ! javac -nowarn -proc:only -implicit:none -processorpath "$pcp" -cp "$classes:$cp" -sourcepath "$src" -AAROUTER_MODULE_NAME=app \
    -s "$src" -d "$out" $names > "$out/log" 2>&1; then
  cat "$out/log"; exit 1
fi
rm -rf "$out"

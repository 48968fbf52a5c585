#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied out (target/aars), puts their classes on the
# class path (target/classes, test-only ones in target/test-aar-classes), and runs Debian's aapt2 over
# the app's resources and theirs (which, unlike aapt v1, keeps the attr ids fixed in
# res/values/public.xml): R for campingplus.poibase.de and each library, and target/resources.ap_.
set -euo pipefail
target=$1
framework=$2
out=$target/aar
rm -rf "$out"
mkdir -p "$out" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
resdirs=()
packages=()
unpack() { # aar, directory its classes go to
  local aar=$1 classes=$2 dir
  dir=$out/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.flat.zip"
    resdirs+=(-R "$dir.flat.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 compile --dir src/main/res -o "$out/app.flat.zip"
# the libraries first, the app last: the app's resources win
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${resdirs[@]}" -R "$out/app.flat.zip" \
  --java "$target/generated-sources/r" --extra-packages "$extra" -o "$target/resources.ap_"

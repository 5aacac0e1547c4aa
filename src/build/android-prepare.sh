#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has copied every resolved AAR into target/aars (app) and target/test-aars (test).
#  - explodes each AAR, puts its classes.jar (+ libs/*.jar) contents into
#    target/classes (app AARs) or target/test-classes (test AARs);
#  - compiles src/main/res + every AAR's res with aapt into target/resources.ap_,
#    writing R.java for the app and each --extra-packages package;
#  - writes com/android/tools/test_config.properties for Robolectric.
# Args: <basedir> <build dir> <aapt> <framework-res.apk> <extra packages> <app package>
set -euo pipefail
basedir=$1 target=$2 aapt=$3 framework=$4 extra=$5 pkg=$6

explode() { # <dir with *.aar> <class output dir>
  local d=$1 out=$2 aar x
  mkdir -p "$out"
  for aar in "$d"/*.aar; do
    [ -e "$aar" ] || continue
    x=${aar%.aar}
    rm -rf "$x" && mkdir -p "$x" && (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
  rm -rf "$out/META-INF/MANIFEST.MF"
}
explode "$target/aars" "$target/classes"
explode "$target/test-aars" "$target/test-classes"

res_args=(-S "$basedir/src/main/res")
for r in "$target"/aars/*/res; do
  [ -d "$r" ] && [ -n "$(ls -A "$r")" ] && res_args+=(-S "$r")
done
mkdir -p "$target/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS

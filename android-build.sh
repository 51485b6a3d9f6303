#!/bin/sh
# Helper run by exec-maven-plugin from the project base directory.
#   android-build.sh res JAVA_HOME -> AAR classes into target/classes,
#                                     aapt: R.java + target/app.ap_ + test_config.properties
#   android-build.sh jni JAVA_HOME -> gcc: target/native/libLibCrypto.so (stubs/native)
set -eu
jdk=""
for h in "${2:-}" "${2:-}/.." "${JAVA_HOME:-}" \
         "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
  if [ -n "$h" ] && [ -f "$h/include/jni.h" ]; then jdk=$(cd "$h" && pwd); break; fi
done
[ -n "$jdk" ] || { echo "no JDK found (set JAVA_HOME)" >&2; exit 1; }
case "$1" in
res)
  # Each AAR's classes.jar goes into the main output dir, which is on the
  # compile and test class paths (system-scope deps cannot point at files
  # made during the same build: Maven resolves them before the first mojo).
  # (maven-dependency-plugin:unpack has no 'aar' unarchiver, so AARs are
  # copied there and opened here.)
  mkdir -p target/classes
  for a in target/aar/*.aar; do
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jdk/bin/jar" xf "../${a##*/}" classes.jar AndroidManifest.xml res)
    (cd target/classes && "$jdk/bin/jar" xf "../../$d/classes.jar")
  done
  mkdir -p target/test-classes
  for a in target/aar-test/*.aar; do   # test-only AARs (androidx.test:monitor)
    (cd target/test-classes && "$jdk/bin/jar" xf "../../$a" classes.jar \
      && "$jdk/bin/jar" xf classes.jar && rm classes.jar)
  done
  rm -rf target/classes/META-INF/MANIFEST.MF target/test-classes/META-INF/MANIFEST.MF
  out=target/generated-sources/r
  cfg=target/test-classes/com/android/tools
  mkdir -p "$out" "$cfg"
  set -- -S src/main/res      # first -S wins on duplicates, app first
  pkgs="jaldetor.jaldetor.com.amanshs3lib"   # the SDK's R, beside the app's
  for d in target/aar/*/; do d=${d%/}
    [ -d "$d/res" ] && set -- "$@" -S "$d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
  done
  aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -A src/main/assets "$@" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" -F target/app.ap_
  cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/app.ap_
android_custom_package=com.jaldetor.vgosselin.Natural_Security
EOF
  ;;
jni)
  inc=$jdk/include
  md=$(dirname "$(ls "$inc"/*/jni_md.h | head -n 1)")   # include/linux etc.
  mkdir -p target/native
  gcc -shared -fPIC -O2 -I"$inc" -I"$md" -o target/native/libLibCrypto.so stubs/native/LibCrypto.c
  ;;
*) echo "usage: $0 res|jni [java.home]" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin
# copied, runs Debian's aapt for R and the resource package that Robolectric reads, and compiles the
# native stand-in stubs/etphone.c into target/native/libetphone.so.
# Arguments: the build directory (target) and java.home.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p classes test-classes aar-x generated-sources/r assets native

res=()
packages=()
for aar in aar/*.aar aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar-x/$name
    # a test-only AAR is one that the main set does not hold
    if [ "${aar%%/*}" = aar-test ]; then
        [ -f "aar/$name.aar" ] && continue
        out=test-classes
    else
        out=classes
    fi
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$target/$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && jar xf "$target/$dir/classes.jar")
    fi
    [ "$out" = classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.ap_

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o native/libetphone.so "$base/stubs/etphone.c"

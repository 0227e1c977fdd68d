#!/usr/bin/env bash
# Run by the Maven build (generate-sources): the Android steps that Maven has no plugin for here.
# 1. unpacks each AAR and puts its classes of each unpacked AAR on the class path (androidx.test's on the test one);
# 2. links src/main/res with the AARs' res through Debian's aapt: R.java for the app and for each
#    AAR package, and the resource package that Robolectric reads (test_config.properties);
# 3. builds src/main/cpp (native-lib, ImageProc-lib) into target/native with CMake.
set -euo pipefail
target=$1
aar=$target/aar
for file in $(cd "$aar" && find . -name '*.aar'); do
    [ -d "$aar/${file%.aar}" ] || unzip -qo "$aar/$file" -d "$aar/${file%.aar}"
done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for dir in $(find "$aar" -name AndroidManifest.xml -printf '%h\n' | sort); do
    if [ -f "$dir/classes.jar" ]; then
        case "$dir" in
            */androidx/test/*) unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' ;;
            *) unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' ;;
        esac
    fi
    case "$dir" in */androidx/test/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=vd.samsung.colorexportled
EOF

export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cmake -S src/main/cpp -B "$target/cmake" -DCMAKE_BUILD_TYPE=Release \
    -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$target/native" > /dev/null
cmake --build "$target/cmake" -j 2 > /dev/null

#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs, make R and the resource package
# with Debian's aapt, write Robolectric's test config, and build the JNI library.
set -eu
base="$1"; target="$2"
aars="$target/aar"; work="$target/aar-unpacked"
mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
         "$target/generated-test-resources/com/android/tools" "$target/android" "$target/native"

resdirs=(); packages=()
for aar in "$aars"/*/*.aar; do
    scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); dir="$work/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
        # Patch the resources once for aapt v1.
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
            grep -rl 'name="android:' "$dir/res" | xargs -r sed -i -E \
                -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
            find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's#="@id/#="@+id/#g'
        fi
    fi
    if [ "$scope" = test ]; then out="$target/test-aar-classes"; else out="$target/classes"; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    if [ "$scope" = test ]; then continue; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$name" in
        com.android.support.*|android.arch.*) ;;
        *) if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then resdirs+=(-S "$dir/res"); fi ;;
    esac
    if [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ] && [ -f "$dir/classes.jar" ] \
        && unzip -p "$dir/classes.jar" | grep -aq "${pkg//.//}/R\\$"; then
        packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resdirs[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_"

mkdir -p "$target/android/assets"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/android/assets
android_custom_package=me.lam.bluetoothchat
PROPS

if compgen -G "$base/src/main/c/*.c" > /dev/null; then
    java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libnative.so" "$base"/src/main/c/*.c
fi

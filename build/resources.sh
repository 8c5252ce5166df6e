#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and runs
# Debian's aapt once over the app's resources and every AAR's: target/resources.ap_ for Robolectric,
# and an R class for each library package (the app keeps its own src/main/java/.../R.java).
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/test-aar" "$target/app-res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# aapt v1 has no res/navigation: stage each graph as xml/<name> with a navigation alias to it.
cp -r src/main/res "$target/app-res"
if [ -d "$target/app-res/navigation" ]; then
    mkdir -p "$target/app-res/xml"
    aliases=""
    for f in "$target"/app-res/navigation/*.xml; do
        name=$(basename "$f" .xml)
        mv "$f" "$target/app-res/xml/$name.xml"
        aliases+="<item type=\"navigation\" name=\"$name\">@xml/$name</item>"
    done
    rmdir "$target/app-res/navigation"
    echo "<resources>$aliases</resources>" > "$target/app-res/values/navigation_aliases.xml"
fi

res_dirs=(-S "$target/app-res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt2-only syntax that aapt v1 rejects
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# AARs that only the tests use: classes only
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    unzip -q -o -d "$target/test-aar" "$aar" classes.jar
    unzip -q -o "$target/test-aar/classes.jar" -d "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_dirs[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

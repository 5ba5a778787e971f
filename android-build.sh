#!/usr/bin/env bash
# Does what Android's build does before Kotlin compiles, as far as the host needs it: puts each
# AAR's classes on the class path (Maven reads no AAR) and compiles the manifest and resources
# with aapt into R and the resource apk that Robolectric reads (src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")"
out=target
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true # some have no res
    # META-INF/*.kotlin_module stays: Kotlin finds top-level functions such as enableEdgeToEdge by it.
    unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 knows neither <id name=…/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
        res+=(-S "$dir/res")
        # The library's own R class, with the ids of this app's resource table, as Android's build makes it.
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/r" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)

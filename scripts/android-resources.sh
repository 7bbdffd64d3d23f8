#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied (their classes
# into target/classes), then Debian's aapt turns src/main/res and the unpacked
# AARs' res into R.java for every package that uses R and into the binary resources that
# Robolectric loads. aapt is older than the AARs, so their values are first rewritten into forms
# it reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
libres=$target/aar-res
rm -rf "$libres" "$target/generated-sources/r"
mkdir -p "$libres" "$target/generated-sources/r" "$target/generated-test-resources/robolectric/com/android/tools" "$target/assets"

for file in "$target"/aar-files/*.aar; do
	dir=$target/aar/$(basename "$file" .aar)
	[ "$dir/classes.jar" -nt "$file" ] || { rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -q -o "$file"); }
	# Maven puts no AAR on a class path: its classes join target/classes, which every class path holds.
	unzip -q -o "$dir/classes.jar" -d "$target/classes"
done

res_args=(-S "$root/src/main/res")
packages=(com.brasano.map com.brasano.login com.brasano.project com.brasano.sync com.brasano.appinfo
	com.brasano.images com.brasano.quality com.brasano.resources com.brasano.mapview com.brasano.util
	com.brasano.qualitytool com.brasano.construction)
for aar in "$target"/aar/*/; do
	name=$(basename "$aar")
	if [ -f "$aar/AndroidManifest.xml" ]; then
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
		[ -n "$pkg" ] && packages+=("$pkg")
	fi
	if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$target/assets/"; fi
	[ -d "$aar/res" ] || continue
	cp -r "$aar/res" "$libres/$name"
	res_args+=(-S "$libres/$name")
done
python3 "$root/scripts/aapt-compat.py" "$libres"

# aapt refuses the app's own action names ("view-map"): it reads a copy with "_" for "-", and the
# names are put back into the compiled manifest afterwards.
mkdir -p "$target/aapt"
sed 's/\(<action android:name="[a-z]*\)-/\1_/' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"

python3 "$root/scripts/aapt-compat.py" --manifest "$target/resources.ap_" "$root/src/main/AndroidManifest.xml"

cat > "$target/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.brasano
PROPS

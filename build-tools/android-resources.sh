#!/usr/bin/env bash
# Puts the support library AARs' classes on the class path (target/classes) and compiles the app's
# resources with theirs through Debian's aapt: R classes into target/generated-sources/r and the
# resource apk (with the manifest and assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-exploded
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res_args=() packages=()
for aar in $(find target/aars -name '*.aar' | sort); do
	dir="$out/$(dirname "${aar#target/aars/}" | tr / .)"
	mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd target/classes && jar xf "$OLDPWD/$jar")
	done
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
rm -rf target/classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res "${res_args[@]}" -A src/main/assets \
	--extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_

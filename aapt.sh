#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs that target/aar holds, puts their classes in
# target/classes, and has aapt make R (app and AARs) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
	dir=aar/$(basename "$aar" .aar)
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d classes
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	[ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_

#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aar) and links the app's resources with aapt:
# generates im.kuaipai.R and the R classes of every AAR package, and target/resources.ap_ for Robolectric.
set -e
cd target/aar
for f in *.aar; do [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"; done
packages=$(for m in */AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1; done | sort -u | paste -sd: -)
resdirs=$(for d in */res; do [ -d "$d" ] && printf -- '-S target/aar/%s ' "$d"; done)
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$packages"

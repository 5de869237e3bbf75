#!/usr/bin/env bash
# Build step (generate-sources): com.viewpagerindicator from its apklib, R from src/main/res with
# aapt, Robolectric's test_config.properties, androidx monitor's classes.jar, and the hosts file
# and keystore that send the app's web calls to the stand-in servers of stubs/.
set -euo pipefail
repo="$1"; target="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
vpi="$target/viewpagerindicator"
mkdir -p "$vpi/src-used/com/viewpagerindicator" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools" "$target/aar/monitor"
(cd "$vpi" && jar xf "$repo/com/viewpagerindicator/library/2.4.1/library-2.4.1.apklib")
cp "$vpi"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$vpi/src-used/com/viewpagerindicator/"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$vpi/res" \
    --auto-add-overlay --extra-packages com.viewpagerindicator \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.pelrodex.seawolf
PROPS
(cd "$target/aar/monitor" && jar xf "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar) || true
hosts="api.openweathermap.org maps.googleapis.com api.myjson.com api.twitter.com upload.twitter.com"
echo "127.0.0.1 $hosts localhost" > "$target/hosts"
if [ ! -f "$target/stubs.jks" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -keyalg RSA -alias stubs -dname CN=stubs -validity 3650 -ext "SAN=${san%,}" \
        -keystore "$target/stubs.jks" -storepass seawolf -keypass seawolf >/dev/null 2>&1
fi

#!/bin/sh
# Runs the example app (example/src/main) on Robolectric's device (example/src/test): builds the SDK and its
# test helpers with Maven, packages the SDK's resources with the example's manifest, and runs ExampleRun.
# BUILD_DIR (default ./target) and MVN_ARGS (e.g. -o) are passed to Maven.
set -e
cd "$(dirname "$0")/.."
T="${BUILD_DIR:-$PWD/target}"
E="$T/example"
mvn -q -B $MVN_ARGS -Dbuild.dir="$T" test-compile dependency:build-classpath \
	-Dmdep.outputFile="$E/cp.txt" -Dmdep.includeScope=test
CP="$T/test-classes:$T/classes:$(cat "$E/cp.txt")"
rm -rf "$E/classes" && mkdir -p "$E/classes/com/android/tools"
javac -nowarn -d "$E/classes" -cp "$CP" $(find example/src -name '*.java')
aapt package -f -M example/AndroidManifest.xml -S src/main/res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F "$E/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=org.lasque.tusdk\n' \
	"$PWD/example/AndroidManifest.xml" "$E/resources.ap_" "$PWD/src/main/assets" \
	> "$E/classes/com/android/tools/test_config.properties"
echo "sdk=35" > "$E/classes/robolectric.properties"
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$T/native" \
	-cp "$E/classes:$CP" org.junit.runner.JUnitCore org.lasque.tusdk.example.ExampleRun 2>&1 \
	| grep -v '^\[Robolectric\] WARN'

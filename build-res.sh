#!/bin/bash
# Compiles src/main/res with aapt so that each resource keeps the id that the app's R.java holds,
# unzips the classes of androidx.test:monitor for Robolectric and builds the native stand-in.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
T=${1:-target}
mkdir -p $T/aapt $T/res-ids/values $T/test-classes/com/android/tools $T/native
aapt package -f -m -J $T/aapt --output-text-symbols $T/aapt -M src/main/AndroidManifest.xml -S src/main/res -I $FW
awk '
	FNR == NR { if ($0 ~ /public static final int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/) {
			line = $0; sub(/.*int /, "", line); sub(/;.*/, "", line); split(line, kv, / *= */)
			v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v); ids[type "/" kv[1]] = v }
		else if ($0 ~ /static final class/) { type = $0; sub(/.*class /, "", type); sub(/ .*/, "", type) }
		next }
	$1 == "int" && (($2 "/" $3) in ids) {
		print "<public type=\"" $2 "\" name=\"" $3 "\" id=\"" ids[$2 "/" $3] "\"/>" > pub
		if ($2 == "id") print "<item type=\"id\" name=\"" $3 "\"/>" > idx }
' pub=$T/res-ids/values/p.tmp idx=$T/res-ids/values/i.tmp src/main/java/com/jalterel/weichen/R.java $T/aapt/R.txt
touch $T/res-ids/values/p.tmp $T/res-ids/values/i.tmp
{ echo '<resources>'; cat $T/res-ids/values/p.tmp; echo '</resources>'; } > $T/res-ids/values/public.xml
{ echo '<resources>'; cat $T/res-ids/values/i.tmp; echo '</resources>'; } > $T/res-ids/values/ids.xml
rm $T/res-ids/values/*.tmp
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res-ids -S src/main/res -A src/main/assets -I $FW -F $T/resources.ap_
echo "android_resource_apk=$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
unzip -o -q $T/aar/monitor.zip classes.jar -d $T/aar
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I "$JDK/include" -I "$JDK/include/linux" -o $T/native/libtqjni.so stubs/native/*.c

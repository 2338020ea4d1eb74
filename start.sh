#!/bin/sh
# Builds if needed, starts the stand-in servers on 127.0.0.1:39700 and runs GameMidlet in MicroEmulator
# with the properties of target/game.jad. All of the emulator's HTTP, to whatever address the code
# names (localhost included), goes to the stand-ins through http.proxyHost/http.proxyPort.
# Arguments are handed to MicroEmulator, e.g. ./start.sh --rms memory
set -e
cd "$(dirname "$0")"
PORT=39700
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
# MicroEmulator's default phone with the game's 176x208 screen and the "C" key (-8, on Backspace) that
# the game's text fields use; kept beside the default skin's path so that its images are found.
SKIN=target/device/org/microemu/device/default
mkdir -p $SKIN
cat > $SKIN/game-phone.xml <<'EOF'
<?xml version="1.0" encoding="UTF-8" ?>
<device extends="device.xml">
	<display>
		<rectangle>
			<height>208</height>
		</rectangle>
	</display>
	<input>
		<button name="BACK_SPACE" keyCode="-8" />
	</input>
</device>
EOF
java -cp target/test-classes standin.StandIn $PORT &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT
trap 'exit 130' INT TERM
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttp.nonProxyHosts= \
    -cp "$(cat target/emulator.cp):target/device" org.microemu.app.Main \
    -d org/microemu/device/default/game-phone.xml "$@" \
    --appclasspath target/game.jar --propertiesjad target/game.jad vellavik.GameMidlet

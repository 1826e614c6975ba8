#!/bin/bash
# Builds the MIDlet, starts the stand-in mail server (stubs/) on 127.0.0.1:$PORT and MicroEmulator
# pointed at it as its HTTP proxy. Extra arguments go to the server (e.g. --bulletin "text").
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8025}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
java stubs/MailServer.java "$PORT" stubs/mail-data.txt "$@" &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
until (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/cp.txt):target/classes" \
  org.microemu.app.Main --propertiesjad src/main/resources/MiniGMail.jad com.google.gm.MiniGMail

#!/bin/sh
# Stand-in for the serial device: socat links two pseudo-terminals into a virtual null-modem
# cable, and the program's JVM preloads the line-status stand-in (lsr.c, built here when needed).
# Usage, from the project root after the README's build: stubs/serial-standin.sh MainClass
# The program runs on the program's end; play the device on the device's end; the cable is
# taken down when the program ends.
cd "$(dirname "$0")/.." || exit 1
program=/tmp/vlcserial-program
device=/tmp/vlcserial-device
[ target/liblsr.so -nt stubs/lsr.c ] || gcc -shared -fPIC -O2 -o target/liblsr.so stubs/lsr.c -ldl || exit 1
socat pty,raw,echo=0,link=$program pty,raw,echo=0,link=$device &
cable=$!
trap 'kill $cable 2>/dev/null' EXIT
while [ ! -e $program ] || [ ! -e $device ]; do kill -0 $cable || exit 1; sleep 0.1; done
echo "program's end: $program"
echo "device's end:  $device  (read: cat $device; send: printf 'text' > $device)"
LD_PRELOAD=$PWD/target/liblsr.so java -Dgnu.io.rxtx.SerialPorts=$program \
	-cp 'target/classes:target/dependency/*' "$@"

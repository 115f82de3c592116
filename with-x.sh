#!/bin/bash
# Runs a command on a virtual X display (Xvfb) with trayer as the system tray host, then ends
# both. Usage: ./with-x.sh COMMAND [ARG...], e.g. ./with-x.sh mvn -B verify
set -u
displayfile=$(mktemp)
Xvfb -displayfd 3 -screen 0 1280x800x24 -nolisten tcp 3>"$displayfile" &
xvfb=$!
for _ in $(seq 100); do
    [ -s "$displayfile" ] && break
    sleep 0.1
done
if [ ! -s "$displayfile" ]; then
    echo "with-x.sh: Xvfb did not start" >&2
    kill $xvfb 2>/dev/null
    exit 1
fi
export DISPLAY=:$(cat "$displayfile")
rm -f "$displayfile"
trayer --edge top --align right --widthtype request --height 32 --SetDockType true &
trayer=$!
sleep 2
echo "with-x.sh: DISPLAY=$DISPLAY"
"$@"
rc=$?
kill $trayer 2>/dev/null
wait $trayer 2>/dev/null
kill $xvfb 2>/dev/null
wait 2>/dev/null
exit $rc

/*
 * Turns elapsed-time readings in microseconds into wall-clock milliseconds by adding a stored
 * base, which updateTrustedTime sets from the current wall clock.
 */
package app.camera;

import android.os.SystemClock;
import android.util.Log;

public class TrustedClock
{
    long trustedBase = 0;
    long clockOffset = 0;

    TrustedClock() {
    }

    long toTrustedTime(long elapsedMicros) {
        return trustedBase + elapsedMicros / 1000;
    }

    void updateTrustedTime(long timestamp) {
        long elapsedRealtime = SystemClock.elapsedRealtimeNanos();
        // The timestamp, in nanoseconds, is replaced by elapsedRealtimeNanos when the two are
        // within a second of each other. The base is only reset when it is unset or off by more
        // than 100 ms.
        long base = Math.abs((elapsedRealtime - timestamp) / 1000000) < 1000 ? elapsedRealtime : timestamp;
        long wallTime = System.currentTimeMillis() + clockOffset;
        long newBase = wallTime - base / 1000000;
        if (trustedBase == 0 || (Math.abs(newBase - trustedBase) > 100)) {
            Log.i("TrustedTime", "Trusted time should be recalculated");
            trustedBase = newBase;
        }
    }
}

/*
 * Arms the callback on the main thread after ms milliseconds, and stop cancels it.
 */
package norvivex.ltc.printer.utils;

import android.os.Handler;
import android.os.Looper;

// Temporizador de un disparo en el hilo principal; se rearma con checkAndRestartIfRunning
public class TimeoutTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable callback;
    private final long ms;

    public TimeoutTimer(Runnable callback, long ms) {
        this.callback = callback;
        this.ms = ms;
    }

    /**
     * Arms the timer whether or not it was pending. Removing first leaves at most one run queued,
     * so each call moves the deadline ms later.
     */
    public TimeoutTimer checkAndRestartIfRunning() {
        handler.removeCallbacks(callback);
        handler.postDelayed(callback, ms);
        return this;
    }

    public void stop() {
        handler.removeCallbacks(callback);
    }
}

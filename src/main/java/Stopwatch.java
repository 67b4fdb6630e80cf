/**
 * A real-time stopwatch with an optional limit: it counts elapsed time up and remaining time
 * down while running, and can be paused and resumed. Callers start it by setting startTime and
 * started (and, for a countdown, running, remaining and lastTick) themselves; update() then
 * advances it from the clock.
 */
public final class Stopwatch {
    /** Wall-clock time the watch was started at. */
    public long startTime;
    /** Set once timing has begun. */
    public boolean started;
    /** Set while the watch counts (cleared by pause, set again by resume). */
    public boolean running;
    /** Set while paused: update() does not count. */
    public boolean paused;
    /** The limit in ms; 0 or less means no limit. */
    public long duration;
    /** Time left of the limit in ms, down to 0. */
    public long remaining;
    /** Counted time in ms, pauses left out. */
    public long elapsed;
    /** Clock time of the last count. */
    public long lastTick;

    /** Sets the limit and clears the counts. */
    public void setDuration(long ms) {
        // The limit and remaining both take ms, so a new limit starts full. Setting 0 here gives a
        // watch that never reports time up.
        duration = ms;
        remaining = ms;
        elapsed = 0L;
    }

    /** Counts the time since the last count, unless not started or paused. */
    public void update() {
        if (!started || paused) {
            return;
        }
        long now = System.currentTimeMillis();
        // If lastTick is older than this run's start, the first count runs from startTime. With
        // startTime 1000, lastTick 0 and now 1500, 500 ms are counted, not 1500.
        if (lastTick < startTime) {
            lastTick = startTime;
        }
        long delta = now - lastTick;
        // A clock that stepped back counts as no time, so elapsed never drops.
        if (delta < 0L) {
            delta = 0L;
        }
        lastTick = now;
        running = true;
        elapsed += delta;
        remaining -= delta;
        // Clamped so remaining stays in 0..duration. Without a limit it sits at 0, and isTimeUp
        // still reports false because of its duration check.
        if (remaining < 0L) {
            remaining = 0L;
        }
    }

    /** Counts up to now, then stops counting until resume(). */
    public void pause() {
        // Counts up to the pause first, so the time before it is kept.
        update();
        paused = true;
        running = false;
    }

    /** Counts again from now; the paused time is left out. */
    public void resume() {
        paused = false;
        // Restarting from now is what leaves the paused span out of elapsed and remaining.
        lastTick = System.currentTimeMillis();
        if (started) {
            running = true;
        }
    }

    /** True once a limit is set and all of it has run. */
    public boolean isTimeUp() {
        return started && duration > 0L && remaining <= 0L;
    }
}

/*
 * Keeps a shared integer logical clock that only moves forward, with every read and update under
 * one lock.
 */
package im.apps.cycles.business;

import lombok.val;

public class GlobalTime {
    /**
     * @param times Starting times for whatever needs a global time
     */
    public static GlobalTime create(int... times) {
        int max = 0;
        for (val time : times) {
            max = Math.max(time, max);
        }

        return new GlobalTime(max);
    }

    private final Object _lockObject = new Object();
    private int _time;

    public GlobalTime(int start) {
        synchronized (this._lockObject) {
            this._time = start;
        }
    }

    /**
     * Makes the next `tick` exceed `time`. At 7, `movePast(7)` sets 8 and `movePast(4)` leaves 8
     * unchanged.
     */
    public void movePast(int time) {
        synchronized (this._lockObject) {
            if (time >= this._time)
                this._time = time + 1;
        }
    }

    public int peek() {
        synchronized (this._lockObject) {
            return this._time;
        }
    }

    /**
     * Increments first and returns the new value, so a clock at 8 returns 9.
     */
    public int tick() {
        synchronized (this._lockObject) {
            return ++this._time;
        }
    }
}

/*
 * Measures wall-clock time since construction or the last reset. hasElapsed and isReached give the
 * same answer, and setTime replaces the start moment.
 */
package dev.calmera.client.util;

public class StopWatch {

    private long ms = System.currentTimeMillis();


    public void reset() { ms = System.currentTimeMillis(); }

    public boolean hasElapsed(long milliseconds) { return System.currentTimeMillis() - ms >= milliseconds; }
    public boolean isReached(long milliseconds) {
        return hasElapsed(milliseconds);
    }
    public long getTime() { return System.currentTimeMillis() - ms; }
    public void setTime(long ms) { this.ms = ms; }

}

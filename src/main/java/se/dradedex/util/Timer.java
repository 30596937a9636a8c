package se.dradedex.util;

/**
 * <code>Timer</code> stores the duration of a timed event; it is 
 * paused by default. Methods for starting and stopping the timer
 * are provided. Resetting the timer is also provided.
 */
public class Timer {

    /**
     * Start time current timing interval.
     */
    private long startTime = 0;

    /**
     * Total time, in milliseconds, of all time intervals, minus
     * intervals that has been reset.
     */
    private long millis = 0;

    /**
     * Is the timed running or paused?
     */
    private boolean running = false;

    /**
     * The human readable label (used by {@link #toString()}).
     */
    private String label = "";

    /**
     * Creates a new <code>Timer</code> instance, with
     * a label, paused by default.
     *
     * @param label human readable identification of this timer
     */
    public Timer(String label) {
        // The label is stored with ": " already appended, so toString can put it directly in front
        // of the time.
        this.label = label+": ";
    }

    /**
     * Creates a new <code>Timer</code> instance, paused by
     * default.
     */
    public Timer() {
        label = "";
    }

    /**
     * Returns total time in milliseconds counted so far.
     *
     * @return total time in milliseconds. 
     */
    public long getMillis() {
        if(running) {
            // Includes the interval still running, without stopping the timer.
            return System.currentTimeMillis()-startTime+millis;
        }
        return millis;
    }

    /**
     * Resets counter to zero.
     */
    public void reset() {
        // Also restarts the current interval, so a running timer keeps counting from now.
        startTime = System.currentTimeMillis();
        millis = 0;
    }

    /**
     * Starts counting time.
     */
    public void start() {
        // Calling start while already running throws away the time since the previous start.
        startTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Stops counting time; if the timer is running, that is.
     */
    public void stop() {
        if(running) {
            millis += System.currentTimeMillis()-startTime;
            running = false;
        }
    }

    /**
     * Returns this <code>Timer</code> as a <code>String</code>. It consists
     * of the label, followed by the counted time in seconds, followed
     * by an 's'.
     */
    public String toString() {
        // For example, 1500 ms shows as "1.5s".
        return label+getMillis()/1000.0f+"s";
    }
}

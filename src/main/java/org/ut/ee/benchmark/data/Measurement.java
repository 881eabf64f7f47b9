package org.ut.ee.benchmark.data;

/**
 * 
 * Measurement holds the counters of the experiment, for the current second and for the whole run
 */
public class Measurement {
    /** Counter for the current second (curr) and for the whole run (total) */
    public static class Counter {
        /**
         * curr is zeroed by reset each second; total only grows.
         */
        public long curr  = 0;
        public long total = 0;

        /**
         * Not synchronized; Measurement's add methods call it while holding the Measurement lock.
         */
        public void add() {
            curr++;
            total++;
        }
    }

    public Counter requests          = new Counter();
    public Counter success           = new Counter();
    public Counter failures          = new Counter();
    public Counter timeouts          = new Counter();
    /**
     * Memcached.getStats sets these totals directly rather than through add.
     */
    public Counter memcached_hits    = new Counter();
    public Counter memcached_misses  = new Counter();
    /** Response times of successful requests in ms */
    public int     response_time_min = 0;
    /**
     * Min and max cover the whole run; reset leaves them.
     */
    public int     response_time_max = 0;
    long           response_time_curr  = 0;
    long           response_time_total = 0;

    /**
     * Adds successful request
     * @param response_time how long did it take for SUT to respond back (ms)
     */
    public synchronized void addSuccess(int response_time) {
        // success.total is still 0 for the first success, so it always sets the minimum instead of
        // the initial 0 staying.
        if (success.total == 0 || response_time < response_time_min) response_time_min = response_time;
        if (response_time > response_time_max) response_time_max = response_time;
        // Must come after the minimum check above, which relies on the count before this success.
        success.add();
        response_time_curr  += response_time;
        response_time_total += response_time;
    }

    public synchronized void addFailure() {
        failures.add();
    }

    public synchronized void addTimeout() {
        timeouts.add();
    }

    /**
     * Zeroes the figures of the current second
     */
    public synchronized void reset() {
        // Only the current-second figures are zeroed; totals, min and max are kept.
        for (Counter counter : new Counter[] {requests, success, failures, timeouts, memcached_hits, memcached_misses}) counter.curr = 0;
        response_time_curr = 0;
    }

    /**
     * Average response time of successful requests
     * @param total over the whole run (true) or the current second (false)
     * @return average response time in ms, 0 when there is none
     */
    public synchronized double getAvgResponseTime(boolean total) {
        long count = total ? success.total : success.curr;
        // No successes, for example right after reset, would divide by zero.
        if (count == 0) return 0;
        // Successes of 10, 30 and 50 ms give a run average of 30.
        return (double) (total ? response_time_total : response_time_curr) / count;
    }
}

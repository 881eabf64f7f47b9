/*
 * Drives a timed load test against an HTTP service. Arguments are parsed into a Configuration, and
 * then a polling loop in the constructor reads the target requests per second from the Curve once
 * per second. The loop hands each request to a fixed thread pool as a ConnectionThread. Worker
 * threads report back through the synchronized addSuccess and addFailure methods, which write log
 * lines and update the shared Measurement. Meanwhile the main loop writes a summary line each
 * second and resets the current-second counters. When the configured length has passed, finalize
 * waits for the workers, closes the three logs and prints totals, including the cache hit and miss
 * totals held in Measurement.
 */
package org.ut.ee.benchmark.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ut.ee.benchmark.configuration.Configuration;
import org.ut.ee.benchmark.data.Curve;
import org.ut.ee.benchmark.data.Measurement;
import org.ut.ee.benchmark.data.RequestList;
import org.ut.ee.benchmark.distribution.ExponentialRDG;
import org.ut.ee.benchmark.io.Memcached;
import org.ut.ee.benchmark.io.ResponseLogger;
import org.ut.ee.benchmark.threads.ConnectionThread;
import org.ut.ee.benchmark.utils.ParseParameters;

/**
 * 
 * BenchMark is main program which manages generation of load sent to service under stress
 * and manages result management (memcached and SUT results/hits/misses etc). 
 */
public class BenchMark {
    /** Parsed program parameters */
    public Configuration       configuration;
    /** Load curve */
    public Curve               curve;
    /** Request URLs */
    public RequestList         request_list;
    public static final String VERSION            = "1.0";
    ExecutorService     thread_pool        = null;
    ResponseLogger      requests_gen       = null;
    ResponseLogger      requests_suc       = null;
    ResponseLogger      requests_err       = null;
    /**
     * Set once finalize has finished waiting for the pool. From then on the add methods write
     * nothing, so callbacks from workers that are still running are dropped instead of going to
     * the loggers that are closed next.
     */
    boolean             experiment_end     = false;
    /**
     * Shared counters. Requests are counted by the main loop and outcomes by worker threads
     * through the synchronized add methods. The current-second values are cleared by reset() after
     * each per-second log line.
     */
    Measurement         measurement        = new Measurement();
    /** Current requests per sec */
    public int          current_load       = -1;
    ExponentialRDG      rdg;
    Memcached           memcached;
    public long         current_second     = -1;

    /**
     * Main function
     * @param args input parameters
     */
    public static void main(String[] args) {
        // With zero or one argument no experiment runs. A single argument containing -v prints the
        // version, and anything else prints usage, so a real run needs at least an option and its
        // value.
        if (args.length <= 1) {
            if (args.length > 0 && args[0].contains("-v")) ParseParameters.showVersion();
            else ParseParameters.showParameters();
        }
        else {
            new BenchMark(args);
        }
    }

    /**
     * Constructor
     * @param args
     */
    public BenchMark(String[] args) {
        // initialize must run first, because it fills the configuration, the curve and the start
        // time that every later step reads. The constructor then runs the whole experiment and
        // returns only after finalize.
        initialize(args);
        long prev_second = -1;
        int prev_load = -1;
        int waiting_time = -1;
        long start_request = 0;
        // The per-second block below skips second 0, so the load for that first second is read
        // here.
        current_load = curve.getLoad(0);
        if (configuration.use_random_traffic) {
            // The generator is built from the reciprocal of the load, e.g. 1/20 = 0.05 for 20
            // requests per second. Its deviates are used below as seconds between requests.
            rdg = new ExponentialRDG(1f/current_load);
        }
        // The 250 ms offset lets the loop run a little past the nominal end. With
        // experiment_length 60, an elapsed 60249 ms gives (60249-250)/1000 = 59 and continues,
        // while 60250 ms gives 60 and stops.
        while ((System.currentTimeMillis() - configuration.experiment_start-250) / 1000 < configuration.experiment_length) {
            current_second = (System.currentTimeMillis() - configuration.experiment_start) / 1000;
            if (current_second > 0 && prev_second != current_second) {
                // A jump of more than one means the loop missed at least one whole second, e.g.
                // going from 4 to 6, so that second's log line and load update were skipped.
                if (current_second > 1 && current_second - prev_second > 1) System.err.println("BenchMark tool has detected major lag (some of the requests might have been missed)");
                current_load = curve.getLoad(current_second);
                System.out.printf("[%.3f] Lo:%d(%d) Su:%d Fa:%d Ti:%d Av:%.3f LoT:%d SuT:%d FaT:%d TiT:%d AvT:%.3f\n", (System.currentTimeMillis() - configuration.experiment_start)/1000f, measurement.requests.curr, current_load, measurement.success.curr, measurement.failures.curr, measurement.timeouts.curr, measurement.getAvgResponseTime(false), measurement.requests.total, measurement.success.total, measurement.failures.total, measurement.timeouts.total, measurement.getAvgResponseTime(true));
                prev_second = current_second;
                // The generated-load line is written before reset() so that it records the
                // counters of the second that just ended.
                addRequests();
                measurement.reset();
                // A new generator is created only when the load value changes, so in random mode
                // its rate follows the current curve value.
                if (prev_load != current_load && configuration.use_random_traffic) {
                    rdg = new ExponentialRDG(1f/current_load);
                    prev_load = current_load;
                }
                // Memcached statistics are fetched every check_memcached seconds, e.g. with 10 at
                // seconds 10, 20 and 30.
                if (current_second % configuration.check_memcached == 0) memcached.getStats();
            }
            // start_request holds the due time of the next request in ms, or -1 when none is
            // scheduled. Its initial value of 0 makes the first request go out on the first pass.
            if (start_request != -1 && System.currentTimeMillis() >= start_request) {
                generateNewRequest();
                start_request = -1;
            }
            // A new due time is chosen only after the previous one has fired. If no wait is
            // chosen, start_request stays -1 and this is retried on each pass.
            if (start_request == -1) {
                waiting_time = -1;
                // Random mode draws each gap from the generator and converts seconds to ms. Even
                // mode spaces requests 15% tighter than 1/load so the quota fits in the second,
                // e.g. load 10 gives (int)(1/11.5*1000) = 86 ms, about 860 ms for ten requests. It
                // stops scheduling once requests.curr reaches the load.
                if (configuration.use_random_traffic) waiting_time = (int) (rdg.generateDeviate() * 1000);
                else if (measurement.requests.curr < current_load) waiting_time = (int) (1f/(current_load * 1.15f) * 1000);
                if (waiting_time > -1) start_request = System.currentTimeMillis() + waiting_time;
            }
            try {
                // Short sleeps keep the loop from spinning. The longer 10 ms pause at loads under
                // 10 is small next to the even-mode gaps at those loads, which are at least 96 ms
                // at load 9.
                if (current_load < 10) Thread.sleep(10);
                else Thread.sleep(1);
            
            } catch (InterruptedException e) {
            }
        }
        finalize();
    }

    /**
     * Adds new task to thread_pool
     */
    public void generateNewRequest() {
        // A request is counted as generated when it is queued, not when it is sent. Requests still
        // waiting for a free pool thread therefore already count toward the per-second quota
        // checked in the main loop.
        thread_pool.execute(new ConnectionThread(configuration.sut_ip, configuration.sut_port, request_list.getNextRequest(), configuration.socket_timeout, this));
        measurement.requests.add();
    }

    /**
     * Initializes experiment and prepares everything (reads parameters, initializes data structures)
     * @param args
     */
    public void initialize(String[] args) {
        // A configuration error stops the JVM before any file, pool or connection is created.
        configuration    = new ParseParameters(args).parseArguments();
        if (configuration.error) {
            System.err.println("There was an error while reading configuration, the program is halted, check the errors");
            ParseParameters.showParameters();
            System.exit(-1);
        }
        curve            = new Curve(configuration.curve_file, this);
        request_list     = new RequestList(configuration.url_file, this);
        thread_pool      = Executors.newFixedThreadPool(configuration.thread_pool_size);
        // The start time is taken after the curve and URL files are loaded, so loading them does
        // not use up experiment time. All timestamps and elapsed-second values are measured from
        // it.
        configuration.experiment_start = System.currentTimeMillis();
        requests_gen     = new ResponseLogger(configuration.prefix + "generated_load.txt");
        requests_suc     = new ResponseLogger(configuration.prefix + "successful_requests.txt");
        requests_err     = new ResponseLogger(configuration.prefix + "failed_requests.txt");
        memcached        = new Memcached(configuration.memcached_ip, configuration.memcached_port, 2000, this);
        memcached.getStats();
    }

    /**
     * Waits for running requests, closes the log files and prints the summary
     */
    @Override
    public void finalize() {
        memcached.getStats();
        thread_pool.shutdown();
        long wait_start = System.currentTimeMillis();
        int waited_seconds = 0;
        // Waits at most twice the socket timeout, e.g. 16 s for an 8000 ms timeout, and checks
        // once per second. Workers still running afterwards are not stopped; their results are
        // simply ignored.
        while (!thread_pool.isTerminated() && System.currentTimeMillis() < wait_start + configuration.socket_timeout * 2) {
            try {
                Thread.sleep(1000);
                System.out.printf(" -> Waiting for all the threads to finish the job, waiting for %d seconds\n", waited_seconds);
                waited_seconds++;
            } catch (InterruptedException e) {
            }
        }
        configuration.experiment_end_length = System.currentTimeMillis() - configuration.experiment_start;
        experiment_end = true;
        requests_gen.close();
        requests_suc.close();
        requests_err.close();
        showResults();
    }

    /**
     * 
     * Adds successful request to logger
     * @param request   which request we are talking about
     * @param response_code code received (200, 404 etc)
     * @param response_length what was size of page sent
     * @param response_time how long did it take for SUT to respond back
     */
    public synchronized void addSuccess(String request, int response_code, int response_length, int response_time) {
        // Log line fields: elapsed seconds with ms precision, response time in ms, status code
        // between dashes, response length and the request, e.g. '12.345 87 -200- 5120
        // /index.html'.
        if (!experiment_end) {
            requests_suc.write(String.format("%.3f %d -%d- %d %s\n", (System.currentTimeMillis() - configuration.experiment_start)/1000f, response_time, response_code, response_length, request));
            measurement.addSuccess(response_time);
        }
    }

    /**
     * 
     * Adds failed request to logger
     * @param request   which request we are talking about
     * @param response_code code received (200, 404 etc)
     * @param response_length what was size of page sent
     * @param response_time how long did it take for SUT to respond back
     */
    public synchronized void addFailure(String request, int response_code, int response_length, int response_time) {
        if (!experiment_end) {
            requests_err.write(String.format("%.3f %d -%d- %d %s\n", (System.currentTimeMillis() - configuration.experiment_start)/1000f, response_time, response_code, response_length, request));
            // Code -1 is what ConnectionThread reports for any IOException, so it is counted as a
            // timeout. Other codes, including -2 for an unknown host and non-200 statuses, count
            // as failures.
            if (response_code == -1) measurement.addTimeout();
            else measurement.addFailure();
        }
    }

    /**
     * Function creates new log message from request information
     */
    public synchronized void addRequests() {
        if (!experiment_end) {
            // Columns: elapsed seconds, target load, then the current-second requests, successes,
            // timeouts, failures and average response time, then the same five as totals. Timeouts
            // come before failures here, unlike in the console line.
            requests_gen.write(String.format("%.3f %d %d %d %d %d %.1f %d %d %d %d %.1f\n", (System.currentTimeMillis() - configuration.experiment_start)/1000f, current_load, measurement.requests.curr,  measurement.success.curr, measurement.timeouts.curr, measurement.failures.curr, measurement.getAvgResponseTime(false), measurement.requests.total, measurement.success.total, measurement.timeouts.total, measurement.failures.total, measurement.getAvgResponseTime(true)));
        }
    }

    /**
     * Prints summary of experiment
     */
    public void showResults() {
        // Each share is a total divided by all generated requests, e.g. 950 successes out of 1000
        // give 95.00%. The cache ratio is hits over hits plus misses, e.g. 30 hits and 10 misses
        // give 75.00%.
        System.out.printf("*****************************************************************\n" +
                          "* Experiment summary                                            *\n" +
                          "*****************************************************************\n" +
                          "* Requests succ/generated     : %d/%d (%.2f%%)\n" +
                          "* Failures                    : %d/%d (%.2f%%)\n" +
                          "* Timeouts                    : %d/%d (%.2f%%)\n" +
                          "* Response time (min/avg/max) : %dms/%.0fms/%dms\n" +
                          "* Cache hit ratio             : %d/%d (%.2f%%)\n" +
                          "*****************************************************************\n" +
                          " -> Experiment end, output files have been generated\n", 
                          measurement.success.total, measurement.requests.total, (double) measurement.success.total / measurement.requests.total * 100D, 
                  measurement.failures.total, measurement.requests.total, (double) measurement.failures.total / measurement.requests.total * 100D, 
                  measurement.timeouts.total, measurement.requests.total, (double) measurement.timeouts.total / measurement.requests.total * 100D, 
                  measurement.response_time_min, measurement.getAvgResponseTime(true), measurement.response_time_max,
                  measurement.memcached_hits.total, measurement.memcached_hits.total + measurement.memcached_misses.total, (double) measurement.memcached_hits.total / (measurement.memcached_hits.total + measurement.memcached_misses.total) * 100D);
    }

    /**
     * Returns measurement (reference, so must be synced and read only)
     * @return Measurement object
     */
    public synchronized Measurement getMeasurement() {
        // Callers get the live object that workers and the main loop keep changing, so reads
        // should hold this BenchMark's lock.
        return measurement;
    }
}

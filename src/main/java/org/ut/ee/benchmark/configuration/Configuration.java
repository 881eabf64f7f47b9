package org.ut.ee.benchmark.configuration;

/**
 * 
 * Configuration holds the program parameters (set by ParseParameters) and the experiment timing
 */
public class Configuration {
    /** Service under test host and port */
    public String  sut_ip                = "localhost";
    /**
     * Default HTTP port of the service under test.
     */
    public int     sut_port              = 80;
    /** Memcached host and port */
    public String  memcached_ip          = "localhost";
    public int     memcached_port        = 11211;
    /** Output files prefix */
    public String  prefix                = "";
    /** Curve is scaled between these values (requests per second) */
    public int     minimum_rps           = 1;
    /**
     * Curve scales its smallest point to minimum_rps and its largest to maximum_rps, and a flat
     * curve plays at maximum_rps.
     */
    public int     maximum_rps           = 5;
    /**
     * Curve.getLoad divides experiment_length by this, so it must be at least 1.
     */
    public int     trace_repeats         = 1;
    public boolean use_random_traffic    = false;
    public String  url_file              = "url.txt";
    public String  curve_file            = "ramp.curve";
    /** 0 takes the URLs in file order */
    public int     random_seed           = 0;
    /** Experiment length in seconds */
    public int     experiment_length     = 3600;
    public int     thread_pool_size      = 100;
    /** Socket timeout in ms */
    public int     socket_timeout        = 8000;
    /** Set when a parameter is wrong, the program is halted */
    public boolean error                 = false;
    /** Experiment start time and length in ms */
    public long    experiment_start      = 0;
    /**
     * A duration in ms, not an end time.
     */
    public long    experiment_end_length = 0;
    /** Seconds between two memcached statistics reads */
    public int     check_memcached       = 10;
}

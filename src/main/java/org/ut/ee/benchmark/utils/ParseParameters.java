/*
 * Turns command-line options into a Configuration and checks it. Problems are reported on stderr
 * and marked with the error flag rather than thrown, so the caller decides whether to stop.
 * parseArguments walks the arguments and fills the fields named by each --option. It then passes
 * the result to checkValidation, whose first failed rule becomes a validation error. The static
 * methods print the usage text and the version for the cases where no experiment is started.
 */
package org.ut.ee.benchmark.utils;

import java.io.File;

import javax.naming.ConfigurationException;

import org.ut.ee.benchmark.configuration.Configuration;
import org.ut.ee.benchmark.main.BenchMark;

public class ParseParameters {
    /**
     * Any option left off the command line keeps whatever value a new Configuration already holds.
     */
    Configuration configuration = new Configuration();
    String[] args = null;

    /**
     * 
     * @param args Arguments passed to java program
     */
    public ParseParameters(String[] args) {
        this.args = args;
    }

    /**
     * Parses arguments and returns configuration variables based on the parameters
     * @return Configuration instance
     */
    public Configuration parseArguments() {
        // Only tokens starting with -- are read as names. Each name takes the very next token as
        // its value even if that token is itself an option, e.g. '--use-rdg --time 60' sets
        // use-rdg from '--time' and then still reads --time 60.
        for (int i=0;i<args.length;i++) {
            if (args[i].startsWith("--")) {
                String arg   = getArgument(args[i]);
                // The last token has no following value, so it gets an empty string. For numeric
                // options that fails parseInt and sets the error flag.
                String value = i < (args.length - 1) ? args[i+1] : "";
                try {
                    // Boolean.parseBoolean never throws: any value other than 'true' in any letter
                    // case gives false. Unknown names only produce a warning and leave the
                    // configuration unchanged.
                    if (arg.equals("sut")) configuration.sut_ip = value;
                    else if (arg.equals("sut-port")) configuration.sut_port = Integer.parseInt(value);
                    else if (arg.equals("memcached")) configuration.memcached_ip = value;
                    else if (arg.equals("memcached-port")) configuration.memcached_port = Integer.parseInt(value);
                    else if (arg.equals("prefix")) configuration.prefix = value;
                    else if (arg.equals("min-rps")) configuration.minimum_rps = Integer.parseInt(value);
                    else if (arg.equals("max-rps")) configuration.maximum_rps = Integer.parseInt(value);                            
                    else if (arg.equals("trace-repeats")) configuration.trace_repeats = Integer.parseInt(value);
                    else if (arg.equals("use-rdg")) configuration.use_random_traffic = Boolean.parseBoolean(value);
                    else if (arg.equals("url-file")) configuration.url_file = value;
                    else if (arg.equals("curve-file")) configuration.curve_file = value;
                    else if (arg.equals("random-seed")) configuration.random_seed = Integer.parseInt(value);
                    else if (arg.equals("time")) configuration.experiment_length = Integer.parseInt(value);
                    else if (arg.equals("thread-pool-size")) configuration.thread_pool_size = Integer.parseInt(value);
                    else if (arg.equals("timeout")) configuration.socket_timeout = Integer.parseInt(value);
                    else System.err.printf("Argument %s is unknown for the program and therefore value %s is ignored\n", arg, value);
                } catch (NumberFormatException e) {
                    // A bad number does not stop parsing, so several wrong values are all reported
                    // in one run.
                    System.err.printf("Argument --%s is using wrong type value (%s) or the value is missing\n", arg, value);
                    configuration.error = true;
                }
            }
        }
        // Validation runs even after parse errors. It throws at the first broken rule, so only one
        // rule problem is reported per run.
        try {
            checkValidation(configuration);
        } catch (ConfigurationException e) {
            System.err.println("An error occured while validating configuration");
            e.printStackTrace();
            configuration.error = true;
        }
        return configuration;
    }

    /**
     * Returns the clean argument without predefined '--' in the beginning
     * @param key argument with '--'
     * @return argument without '--'
     */
    public String getArgument(String key) {
        // replaceFirst takes a regular expression, but '--' has no special characters, so it
        // removes the first two dashes. The caller has already checked that the token starts with
        // them.
        return key.replaceFirst("--", "");
    }

    /**
     * Check configuration for errors 
     * @param configuration configuration instance
     * @throws ConfigurationException
     */
    private void checkValidation(Configuration configuration) throws ConfigurationException {
        // Rules, in order: the rate range must be non-empty and reach at least 1, e.g. min 1 and
        // max 5 pass while min 5 and max 3 fail. Ports must lie between 1 and 60000, and the pool
        // needs at least 10 threads. Both input files must be readable by this process.
        if (configuration.maximum_rps < configuration.minimum_rps) throw new ConfigurationException("max-rps cannot be smaller than min-rps");
        if (configuration.maximum_rps < 1)  throw new ConfigurationException("max-rps cannot be smaller than 1");
        if (configuration.minimum_rps < 0)  throw new ConfigurationException("min-rps cannot be smaller than 1");
        if (configuration.experiment_length < 1) throw new ConfigurationException("experiment length cannot be smaller than 1");
        if (configuration.memcached_port < 1 || configuration.memcached_port > 60000) throw new ConfigurationException("invalid memcached port is used");
        if (configuration.sut_port < 1 || configuration.sut_port > 60000) throw new ConfigurationException("invalid service under test port is used");
        if (configuration.random_seed < 0) throw new ConfigurationException("random seed cannot be under 0");
        if (configuration.thread_pool_size < 10) throw new ConfigurationException("thread pool size cannot be under 10");
        if (configuration.trace_repeats < 1) throw new ConfigurationException("trace repeats cannot be under 1");
        if (configuration.socket_timeout < 0) throw new ConfigurationException("socket timeout cannot be under 0");
        // canRead is false both for a missing file and for one without read permission, which is
        // why the message covers both.
        if (!new File(configuration.curve_file).canRead()) throw new ConfigurationException("cannot read curve file, does not have rights or file missing");
        if (!new File(configuration.url_file).canRead()) throw new ConfigurationException("cannot read url file, does not have rights or file missing");
    }

    /**
     * Shows descriptions of parameters
     */
    public static void showParameters() {
        showVersion();
        System.out.println("usage: java -jar BenchMark.jar [--parameter value]\n\n" +
                "\t--sut\t\t service under stress IP\n" + 
                "\t--sut-port\t servuce under stress port\n" +
                "\t--memcached\t memcached server IP\n" +
                "\t--memcached-port memcached server port\n" +
                "\t--prefix\t output files prefix, added at the front of the file\n" +
                "\t--min-rps\t scale curve minimum value to this value\n" +
                "\t--max-rps\t scale curve maximum value to this value\n" +
                "\t--trace-repeats  how many times the curve should be repeated\n" +
                "\t--use-rdg\t whatever to use randomly distribute requests or not\n" +
                "\t--url-file\t where the request URLs are located\n" +
                "\t--curve-file\t where the trace curve is located\n" +
                "\t--random-seed\t what randomness we should use (0 does not use random)\n" +
                "\t--thread-pool-size how many threads we should use for running the experiments\n" +
                "\t--time\t\t how long the experiment should run in seconds\n" +
                "\t--timeout\t when we should close the connection with server in ms\n" + 
                "\nExample usage:\n" + 
                "nohup java -jar BenchMark.jar --sut 192.168.1.60 --sut-port 80 --memcached 192.168.1.61 --memcached-port 11211 --prefix small_ --min-rps 1 --max-rps 5 --trace-repeats 1 --use-rdg false --url-file url.txt --curve-file ramp.curve --random-seed 0 --time 3600 --timeout 8000 > output.txt &\n" +
                "tail -f output.txt"
                          );
    }

    /**
     * Shows version of program
     */
    public static void showVersion() {
        // The version number comes from the VERSION constant in BenchMark.
        System.out.printf("BenchMark v%s\nAuthor: Alex Example 2012\n", BenchMark.VERSION);
    }
}

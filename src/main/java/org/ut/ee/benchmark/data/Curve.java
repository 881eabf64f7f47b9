package org.ut.ee.benchmark.data;

import java.util.List;

import org.ut.ee.benchmark.configuration.Configuration;
import org.ut.ee.benchmark.main.BenchMark;

/**
 * 
 * Load curve: requests per second for each second of the experiment, the curve is scaled
 * between min-rps and max-rps and played trace-repeats times over the experiment length
 */
public class Curve {
    BenchMark main   = null;
    /** Scaled curve points */
    float[]   points = null;

    /**
     * Constructor
     * @param file file with one number a line
     * @param main main program (configuration)
     */
    public Curve(String file, BenchMark main) {
        this.main = main;
        List<String> lines = RequestList.readLines(file);
        points = new float[lines.size()];
        // min starts at the largest float and max at the most negative one, so the first point
        // sets both.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        try {
            for (int i = 0; i < points.length; i++) {
                points[i] = Float.parseFloat(lines.get(i));
                min = Math.min(min, points[i]);
                max = Math.max(max, points[i]);
            }
        } catch (NumberFormatException e) {
            System.err.printf("Curve file %s holds a value that is not a number (%s), the program is halted\n", file, e.getMessage());
            System.exit(-1);
        }
        Configuration configuration = main.configuration;
        for (int i = 0; i < points.length; i++) {
            // A flat curve would divide by zero here, so every point takes maximum_rps; for
            // example "2.5, 2.5" with maximum 5 gives 5.
            if (max == min) points[i] = configuration.maximum_rps;
            else points[i] = configuration.minimum_rps + (points[i] - min) / (max - min) * (configuration.maximum_rps - configuration.minimum_rps);
        }
    }

    /**
     * Returns the load of a second, interpolated linearly between the curve points
     * @param second second from the experiment start
     * @return requests per second
     */
    public int getLoad(long second) {
        Configuration configuration = main.configuration;
        // Each repeat plays the whole curve; 10 s with 2 repeats gives 5 s, so second 5 starts the
        // curve again.
        double repeat_length = (double) configuration.experiment_length / configuration.trace_repeats;
        // Seconds at or past the end stay in the last repeat instead of starting a new one.
        long repeat = Math.min((long) (second / repeat_length), configuration.trace_repeats - 1);
        // Fraction of the repeat mapped onto point indexes, clamped so it never passes the last
        // point.
        double position = Math.min((second - repeat * repeat_length) / repeat_length, 1) * (points.length - 1);
        int i = (int) position;
        // The last point has no following point to interpolate toward.
        if (i == points.length - 1) return Math.round(points[i]);
        // Points 1 and 5 over 10 s: second 7 gives position 0.7, 1 + 4 * 0.7 = 3.8, rounded to 4.
        return Math.round(points[i] + (points[i + 1] - points[i]) * (float) (position - i));
    }
}

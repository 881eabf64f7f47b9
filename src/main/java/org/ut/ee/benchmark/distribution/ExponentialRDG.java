package org.ut.ee.benchmark.distribution;

import java.util.Random;

/**
 * 
 * Random deviate generator for exponentially distributed values
 */
public class ExponentialRDG {
    float  mean;
    Random random = new Random();

    /**
     * Constructor
     * @param mean mean of the generated values
     */
    public ExponentialRDG(float mean) {
        this.mean = mean;
    }

    /**
     * @return next exponentially distributed value
     */
    public double generateDeviate() {
        // Inverse transform: 1 - nextDouble lies in (0, 1], so log never receives 0; mean 0.2
        // gives values averaging 0.2.
        return -mean * Math.log(1 - random.nextDouble());
    }
}

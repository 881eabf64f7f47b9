package org.ut.ee.benchmark.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ut.ee.benchmark.main.BenchMark;

/**
 * 
 * Request URLs sent to the service under test, in file order (random seed 0) or picked at random
 */
public class RequestList {
    List<String> requests = null;
    Random       random   = null;
    /**
     * Index of the next request, used only in file order.
     */
    int          next     = 0;

    /**
     * Constructor
     * @param file file with one request path a line
     * @param main main program (random seed)
     */
    public RequestList(String file, BenchMark main) {
        requests = readLines(file);
        // Seeds above 0 give a random order that is the same for the same seed; 0 or below keeps
        // file order.
        if (main.configuration.random_seed > 0) random = new Random(main.configuration.random_seed);
    }

    /**
     * @return next request path
     */
    public String getNextRequest() {
        // Random picks may repeat a path and need not cover every path.
        if (random != null) return requests.get(random.nextInt(requests.size()));
        String request = requests.get(next);
        // Wraps to the start: /a, /b, /c, /a.
        next = (next + 1) % requests.size();
        return request;
    }

    /**
     * Reads the non-blank lines of a file, halts the program when it cannot be read or is empty
     * @param file input file
     * @return trimmed lines
     */
    public static List<String> readLines(String file) {
        List<String> lines = new ArrayList<String>();
        try {
            // Blank lines are dropped, so they never become requests or curve points.
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (!line.isBlank()) lines.add(line.trim());
            }
            // An empty file halts here, so the modulo and nextInt in getNextRequest and Curve's
            // points never work on an empty list.
            if (lines.isEmpty()) throw new IOException("file is empty");
        } catch (IOException e) {
            System.err.printf("Cannot read file %s (%s), the program is halted\n", file, e.getMessage());
            System.exit(-1);
        }
        return lines;
    }
}

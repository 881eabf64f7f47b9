/*
 * Tests the benchmark end to end and unit by unit. Before all tests, one 2-second run at a steady
 * 5 requests per second goes against an HTTP server inside the test, and its BenchMark is kept in
 * a static field for the later tests. Other tests start their own runs against a port with nothing
 * listening and a socket server that closes or ignores connections. Further tests check parameter
 * parsing, curve scaling, request order, response time figures, the exponential generator and
 * memcached statistics read from a local memcached process. Several tests change the shared
 * configuration or measurement of that first run.
 */
package org.ut.ee.benchmark.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ut.ee.benchmark.configuration.Configuration;
import org.ut.ee.benchmark.data.Curve;
import org.ut.ee.benchmark.data.Measurement;
import org.ut.ee.benchmark.data.RequestList;
import org.ut.ee.benchmark.distribution.ExponentialRDG;
import org.ut.ee.benchmark.io.Memcached;
import org.ut.ee.benchmark.utils.ParseParameters;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program against an HTTP server inside the test (200 for /ok, 404 for anything else)
 */
class BenchMarkTest {
    @TempDir
    static Path      dir;
    static BenchMark main;

    @BeforeAll
    static void runExperiment() throws IOException {
        // Port 0 lets the system pick a free port, which the run reads back from the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length 4 is the byte count of the "body" text written next.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, 4);
            exchange.getResponseBody().write("body".getBytes());
            exchange.close();
        });
        server.start();
        // The server is stopped as soon as the BenchMark constructor returns.
        main = run(server.getAddress().getPort(), "5", "false", "steady_");
        server.stop(0);
    }

    /**
     * Equal min and max rps with a one-point curve give a constant load, since a curve whose max
     * equals its min takes maximum_rps at every point. The blank line in the URL file is dropped,
     * leaving /ok, /ok, /missing. The memcached port comes from freePort, so nothing listens on
     * it.
     */
    static BenchMark run(int port, String rps, String rdg, String prefix) throws IOException {
        return new BenchMark(new String[] {"--sut", "127.0.0.1", "--sut-port", "" + port, "--memcached", "127.0.0.1",
                "--memcached-port", "" + freePort(), "--prefix", dir + "/" + prefix, "--min-rps", rps, "--max-rps", rps,
                "--time", "2", "--timeout", "1000", "--use-rdg", rdg, "--url-file", file("url.txt", "/ok\n\n/ok\n/missing\n"),
                "--curve-file", file("flat.curve", "1\n")});
    }

    /**
     * Each call overwrites the file and returns its path, so runs sharing a name reuse one file.
     */
    static String file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /**
     * The port is released before returning, so it is free but nothing listens on it afterwards.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static List<String> lines(String name) throws IOException {
        return Files.readAllLines(dir.resolve(name));
    }

    @Test
    void usageAndVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        ByteArrayOutputStream version = new ByteArrayOutputStream();
        // System.out is swapped to capture each call's output and is restored in finally even if
        // main throws.
        try {
            System.setOut(new PrintStream(usage));
            BenchMark.main(new String[0]);
            System.setOut(new PrintStream(version));
            BenchMark.main(new String[] {"-v"});
        } finally {
            System.setOut(out);
        }
        assertTrue(usage.toString().contains("usage: java -jar BenchMark.jar"));
        assertTrue(version.toString().startsWith("BenchMark v1.0"));
        assertFalse(version.toString().contains("usage"));
    }

    @Test
    void parameters() throws IOException {
        String curve = file("flat.curve", "1\n");
        String url = file("url.txt", "/ok\n");
        Configuration configuration = new ParseParameters(new String[] {"--sut", "127.0.0.1", "--sut-port", "8080",
                "--min-rps", "2", "--max-rps", "7", "--use-rdg", "true", "--curve-file", curve, "--url-file", url}).parseArguments();
        assertFalse(configuration.error);
        assertEquals("127.0.0.1", configuration.sut_ip);
        assertEquals(8080, configuration.sut_port);
        assertEquals(2, configuration.minimum_rps);
        assertEquals(7, configuration.maximum_rps);
        assertTrue(configuration.use_random_traffic);
        // A non-numeric time, a maximum below the minimum and a missing curve file must each set
        // the error flag.
        assertTrue(new ParseParameters(new String[] {"--time", "x", "--curve-file", curve, "--url-file", url}).parseArguments().error);
        assertTrue(new ParseParameters(new String[] {"--max-rps", "2", "--min-rps", "5", "--curve-file", curve, "--url-file", url}).parseArguments().error);
        assertTrue(new ParseParameters(new String[] {"--curve-file", dir + "/none.curve", "--url-file", url}).parseArguments().error);
    }

    @Test
    void experimentLogsEveryAnswer() throws IOException {
        Measurement measurement = main.getMeasurement();
        // 5 requests per second for 2 seconds gives about 10, with a margin either side.
        assertTrue(measurement.requests.total >= 8 && measurement.requests.total <= 12, "requests " + measurement.requests.total);
        // In file order every third request is /missing, so integer division matches the 404
        // count; e.g. 10 requests hold 3 /missing and 10/3 is 3, and 8 hold 2 and 8/3 is 2.
        assertEquals(measurement.requests.total / 3, measurement.failures.total);
        assertEquals(measurement.requests.total, measurement.success.total + measurement.failures.total);
        assertEquals(0, measurement.timeouts.total);
        List<String> success = lines("steady_successful_requests.txt");
        List<String> failed = lines("steady_failed_requests.txt");
        assertEquals(measurement.success.total, success.size());
        assertEquals(measurement.failures.total, failed.size());
        success.forEach(line -> assertTrue(line.matches("\\d+\\.\\d{3} \\d+ -200- \\d+ /ok"), line));
        failed.forEach(line -> assertTrue(line.matches("\\d+\\.\\d{3} \\d+ -404- \\d+ /missing"), line));
        List<String> load = lines("steady_generated_load.txt");
        assertTrue(load.size() >= 2);
        assertTrue(load.get(0).matches("1\\.\\d{3} 5 5 .*"), load.get(0));
    }

    @Test
    void refusedConnectionIsATimeoutWithRandomTraffic() throws IOException {
        // With nothing listening every connection is refused, and the run must count each as a
        // timeout and log it with status -1. The wide range allows for random traffic.
        Measurement measurement = run(freePort(), "20", "true", "refused_").getMeasurement();
        assertTrue(measurement.requests.total >= 20 && measurement.requests.total <= 70, "requests " + measurement.requests.total);
        assertEquals(measurement.requests.total, measurement.timeouts.total);
        assertEquals(0, measurement.success.total + measurement.failures.total);
        assertEquals(measurement.timeouts.total, lines("refused_failed_requests.txt").stream().filter(line -> line.contains(" --1- -1 ")).count());
    }

    @Test
    void closedOrSilentConnectionIsATimeoutAndIsClosed() throws Exception {
        // The accept thread closes every even-numbered connection and keeps every odd one open
        // without answering. Closing the server makes accept throw, which ends the loop so join
        // returns.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> silent = new ArrayList<Socket>();
        Thread accept = new Thread(() -> {
            try {
                for (int i = 0; ; i++) {
                    Socket socket = server.accept();
                    if (i % 2 == 0) socket.close();
                    else silent.add(socket);
                }
            } catch (IOException e) {
            }
        });
        accept.start();
        Measurement measurement = run(server.getLocalPort(), "4", "false", "silent_").getMeasurement();
        server.close();
        accept.join();
        assertFalse(silent.isEmpty());
        assertEquals(measurement.requests.total, measurement.timeouts.total);
        for (Socket socket : silent) {
            // readAllBytes only ends when the benchmark has closed its side, and the 1-second
            // timeout makes a connection still open fail the test instead of hanging it.
            socket.setSoTimeout(1000);
            assertTrue(new String(socket.getInputStream().readAllBytes()).startsWith("GET /"));
        }
    }

    @Test
    void curveScalingAndRepeats() throws IOException {
        main.configuration.minimum_rps = 1;
        main.configuration.maximum_rps = 5;
        main.configuration.experiment_length = 10;
        main.configuration.trace_repeats = 1;
        // The blank line is dropped, so points 0 and 10 scale to 1 and 5. With one repeat over 10
        // seconds, second 7 sits at position 0.7, giving 1 + 4 × 0.7 = 3.8, rounded to 4. Second
        // 10 is clamped to the last point.
        Curve curve = new Curve(file("ramp.curve", "0\n\n10\n"), main);
        assertEquals(1, curve.getLoad(0));
        assertEquals(3, curve.getLoad(5));
        assertEquals(4, curve.getLoad(7));
        assertEquals(5, curve.getLoad(10));
        // Each repeat now lasts 5 seconds. Second 4 sits at position 0.8, giving 4.2 and so 4.
        // Second 5 starts the second repeat at point 1. Second 10 stays in the last repeat at its
        // end, giving 5.
        main.configuration.trace_repeats = 2;
        assertEquals(4, curve.getLoad(4));
        assertEquals(1, curve.getLoad(5));
        assertEquals(5, curve.getLoad(10));
        // All points equal, so each becomes maximum_rps, which is 5.
        assertEquals(5, new Curve(file("flat.curve", "2.5\n2.5\n"), main).getLoad(3));
    }

    @Test
    void requestOrder() throws IOException {
        String url = file("order.txt", "/a\n\n/b\n/c\n");
        // Seed 0 cycles through the list in file order and wraps back to /a.
        main.configuration.random_seed = 0;
        RequestList ordered = new RequestList(url, main);
        assertEquals(List.of("/a", "/b", "/c", "/a"), List.of(ordered.getNextRequest(), ordered.getNextRequest(), ordered.getNextRequest(), ordered.getNextRequest()));
        // Two lists built with the same seed must pick the same sequence, and the test expects it
        // not to begin in file order.
        main.configuration.random_seed = 7;
        RequestList first = new RequestList(url, main);
        RequestList second = new RequestList(url, main);
        List<String> sequence = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            String request = first.getNextRequest();
            assertEquals(request, second.getNextRequest());
            sequence.add(request);
        }
        assertTrue(sequence.containsAll(List.of("/a", "/b", "/c")));
        assertNotEquals(List.of("/a", "/b", "/c"), sequence.subList(0, 3));
    }

    @Test
    void responseTimes() {
        Measurement measurement = new Measurement();
        measurement.addSuccess(10);
        measurement.addSuccess(30);
        // reset zeroes only the current second. The later average over the run is (10 + 30 + 50) /
        // 3 = 30, while min and max keep 10 from before the reset, and the failure changes neither
        // average.
        measurement.reset();
        assertEquals(0, measurement.getAvgResponseTime(false));
        measurement.addSuccess(50);
        measurement.addFailure();
        assertEquals(50, measurement.getAvgResponseTime(false));
        assertEquals(30, measurement.getAvgResponseTime(true));
        assertEquals(10, measurement.response_time_min);
        assertEquals(50, measurement.response_time_max);
    }

    @Test
    void deviateMean() {
        ExponentialRDG rdg = new ExponentialRDG(0.2f);
        double sum = 0;
        int above = 0;
        for (int i = 0; i < 100000; i++) {
            double deviate = rdg.generateDeviate();
            sum += deviate;
            if (deviate > 0.2) above++;
        }
        assertEquals(0.2, sum / 100000, 0.004);
        // For an exponential distribution the share of values above the mean is e^-1, about 0.368.
        assertEquals(Math.exp(-1), above / 100000.0, 0.01);
    }

    /** Sends memcached text commands and waits until memcached has answered them all */
    static void send(int port, String commands) throws Exception {
        // Retries up to 52 times, 100 ms apart, while memcached starts. The trailing quit makes
        // memcached close the connection, so readAllBytes returns once every command is answered.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getOutputStream().write((commands + "quit\r\n").getBytes());
                socket.getInputStream().readAllBytes();
                return;
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void memcachedHitsAndMisses() throws Exception {
        int port = freePort();
        // Needs a memcached binary on the path; -u root lets it start when the tests run as root.
        Process memcached = new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", "" + port, "-u", "root").inheritIO().start();
        try {
            send(port, "set k 0 0 1\r\nv\r\nget k\r\nget none\r\n");
            Memcached stats = new Memcached("127.0.0.1", port, 2000, main);
            // The fresh server holds 1 hit and 1 miss here, which become the baseline.
            stats.getStats();
            send(port, "get k\r\nget k\r\nget none\r\n");
            stats.getStats();
            // The second batch adds 2 hits and 1 miss, and totals are counted from the baseline.
            assertEquals(2, main.getMeasurement().memcached_hits.total);
            assertEquals(1, main.getMeasurement().memcached_misses.total);
        } finally {
            memcached.destroy();
        }
    }
}

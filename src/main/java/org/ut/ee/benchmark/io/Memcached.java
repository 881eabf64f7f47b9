package org.ut.ee.benchmark.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.ut.ee.benchmark.data.Measurement;
import org.ut.ee.benchmark.main.BenchMark;

/**
 * 
 * Reads memcached hits and misses (text command "stats"), counted from the first successful read
 */
public class Memcached {
    String    host        = null;
    int       port        = -1;
    int       timeout     = -1;
    BenchMark main        = null;
    /**
     * -1 means no read has succeeded yet; the first successful read sets the baseline.
     */
    long      base_hits   = -1;
    long      base_misses = -1;

    /**
     * Constructor
     * @param host memcached IP/hostname
     * @param port memcached port
     * @param timeout connect and read timeout in ms
     * @param main main program (measurement)
     */
    public Memcached(String host, int port, int timeout, BenchMark main) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.main = main;
    }

    /**
     * Reads the statistics and stores the hits and misses since the first read in the measurement
     */
    public void getStats() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Memcached text commands end in \r\n.
            out.write("stats\r\n");
            // The PrintWriter flushes by itself only on println, so write needs this.
            out.flush();
            long hits = 0;
            long misses = 0;
            String line;
            // The reply is "STAT name value" lines ended by END; null stops the loop if the
            // connection closes first.
            while ((line = in.readLine()) != null && !line.equals("END")) {
                String[] col = line.split(" ");
                if (col.length > 2 && col[1].equals("get_hits")) hits = Long.parseLong(col[2]);
                else if (col.length > 2 && col[1].equals("get_misses")) misses = Long.parseLong(col[2]);
            }
            // The first read only sets the baseline; 1 hit then and 3 later gives a total of 2.
            if (base_hits == -1) {
                base_hits = hits;
                base_misses = misses;
            }
            Measurement measurement = main.getMeasurement();
            // Overwrites the totals; the curr fields stay untouched.
            measurement.memcached_hits.total = hits - base_hits;
            measurement.memcached_misses.total = misses - base_misses;
        } catch (IOException | NumberFormatException e) {
            System.err.printf("Cannot read memcached statistics from %s:%d (%s)\n", host, port, e.getMessage());
        }
    }
}

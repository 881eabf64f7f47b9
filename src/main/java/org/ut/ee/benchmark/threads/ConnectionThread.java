/*
 * Sends one HTTP/1.0 GET to the service under test and reads the whole reply. It then reports the
 * status code, byte count and elapsed milliseconds to the owning BenchMark through addSuccess or
 * addFailure.
 */
package org.ut.ee.benchmark.threads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.ut.ee.benchmark.main.BenchMark;

public class ConnectionThread extends Thread {
    String    sut                      = null;
    int       sut_port                 = -1;
    int       timeout                  = -1;
    String    request                  = null;
    BenchMark main                     = null;
    public static String request_header            = "User-Agent: BenchMark\r\nAccept: text/html\r\nConnection: close\r\n";
    /**
     * Constructor
     * 
     * @param sut IP/hostname under test
     * @param sut_port port
     * @param request request URL
     * @param timeout socket timeout
     * @param main main thread
     */
    public ConnectionThread(String sut, int sut_port, String request, int timeout, BenchMark main) {
        this.sut = sut;
        this.sut_port = sut_port;
        this.request = request;
        this.timeout = timeout;
        this.main = main;
    }

    @Override
    public synchronized void run() {
        long time = System.nanoTime();
        try (Socket socket = new Socket()) {
            // The timeout bounds the connect here and each single read below. The elapsed-time
            // check in the read loop bounds the whole reply.
            socket.connect(new InetSocketAddress(sut, sut_port), timeout);
            socket.setSoTimeout(timeout);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The Connection: close header makes the server end the stream after the body, and
            // that end is what stops the readLine loop.
            out.write("GET " + request + " HTTP/1.0\r\n" + request_header + "\r\n");
            out.flush();
            int response_length    = 0;
            String line            = in.readLine();
            if (line == null) throw new IOException("connection closed without a response");
            // Lengths count each line plus one for the stripped line break, so a CRLF counts as
            // one character.
            response_length       += line.length()+1;
            String[] col           = line.split(" ");
            while ((line = in.readLine()) != null) {
                response_length += line.length() + 1;
                if ((System.nanoTime() - time) / 1000000 > timeout) throw new IOException("connection timeout reached");
            }
            int response_time = (int) ((System.nanoTime() - time) / 1000000);
            // The status code is the second word of the status line, e.g. 200 from 'HTTP/1.1 200
            // OK'. A line with fewer than three words is recorded as 499.
            int response = Integer.parseInt(col.length > 2 ? col[1] : "499");
            if (response == 200) main.addSuccess(request, response, response_length, response_time);
            else main.addFailure(request, response, response_length, response_time);
        } catch (UnknownHostException e) {
            // -2 marks an unknown host and -1 marks any other I/O error, which addFailure counts
            // as a timeout.
            main.addFailure(request, -2, -1, (int) ((System.nanoTime() - time) / 1000000));
        } catch (IOException e) {
            main.addFailure(request, -1, -1, (int) ((System.nanoTime() - time) / 1000000));
        }
    }
}

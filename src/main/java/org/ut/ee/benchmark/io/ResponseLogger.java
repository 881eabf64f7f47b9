/*
 * Writes text to an output file opened, and so emptied, when the logger is built, through a
 * buffered writer. write and close are synchronized, so one logger can be shared by threads. A
 * file that cannot be created halts the program, while failed writes or closes are only reported.
 */
package org.ut.ee.benchmark.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 * Writes log lines to an output file (the file is overwritten)
 */
public class ResponseLogger {
    BufferedWriter writer = null;
    String         file   = null;

    /**
     * Constructor
     * @param file output file
     */
    public ResponseLogger(String file) {
        this.file = file;
        try {
            writer = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            System.err.printf("Cannot create output file %s (%s), the program is halted\n", file, e.getMessage());
            System.exit(-1);
        }
    }

    /**
     * No line break is added, so callers must end each log line themselves.
     */
    public synchronized void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            System.err.printf("Cannot write to output file %s (%s)\n", file, e.getMessage());
        }
    }

    /**
     * Buffered text is only sure to reach the file once close has run.
     */
    public synchronized void close() {
        try {
            writer.close();
        } catch (IOException e) {
            System.err.printf("Cannot close output file %s (%s)\n", file, e.getMessage());
        }
    }
}

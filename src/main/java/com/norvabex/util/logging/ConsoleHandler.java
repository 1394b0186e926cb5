package com.norvabex.util.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Console handler for logging. Records of level WARNING and above go to System.err, the others to System.out.
 * 
 */
final class ConsoleHandler extends StreamHandler {

    // Wraps a PrintStream without ever closing it.
    private static class WrapOutputStream extends OutputStream {

        private final PrintStream stream;

        private WrapOutputStream(PrintStream stream) {
            this.stream = stream;
        }

        @Override
        public void flush() throws IOException {
            stream.flush();
        }

        @Override
        public void write(int b) throws IOException {
            stream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            stream.write(b, off, len);
        }

        @Override
        public void write(byte[] b) throws IOException {
            stream.write(b);
        }

        @Override
        public void close() throws IOException {
            // Do nothing.
        }

    }

    public ConsoleHandler() {
        super();
        // StreamHandler flushes and closes its stream; the wrapper keeps close() from closing
        // System.out.
        OutputStream out = new WrapOutputStream(System.out);
        setOutputStream(out);
    }

    /** Prints the formatted record to System.err or System.out depending on its level. */
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        try {
            String msg = getFormatter().format(record);
            // WARNING (900) and above go to System.err; INFO, CONFIG and the FINE levels go to
            // System.out.
            PrintStream strm = record.getLevel().intValue() >= Level.WARNING.intValue() ? System.err : System.out;
            strm.print(msg);
        } catch (Exception e) {
            // A formatting or printing failure is printed here rather than thrown back to the
            // logging caller.
            e.printStackTrace();
        }
    }

}

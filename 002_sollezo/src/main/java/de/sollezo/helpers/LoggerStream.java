package de.sollezo.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * An OutputStream that collects the written bytes to lines and logs each line
 * to the given logger; when an original stream is given, the bytes are written
 * to it as well.
 */
public class LoggerStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final PrintStream original;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggerStream(Logger logger, Level level, PrintStream original) {
		this.logger = logger;
		this.level = level;
		this.original = original;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (null != original) {
			original.write(b);
		}
		if (b == '\n') {
			flushLine();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (null != original) {
			original.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (line.size() > 0) {
			flushLine();
		}
	}

	private void flushLine() {
		logger.log(level, line.toString());
		line.reset();
	}
}

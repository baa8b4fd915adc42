/*
 * A thin wrapper whose calls go straight to one Logger; it keeps no other state.
 */
package evdalio.core.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to java.util.logging: errors at SEVERE, information at INFO.
 */
public class TraceProducer {
	private final Logger logger;

	public TraceProducer(Logger logger) {
		this.logger = logger;
	}

	public void logError(String message) {
		logger.severe(message);
	}

	public void logError(Throwable e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
	}

	public void logError(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}

	/**
	 * Puts the bracketed module and code before the message: module "dao", code "E01" and message
	 * "failed" log "[dao][E01] failed".
	 */
	public void logError(String module, String code, String message, Throwable e) {
		logger.log(Level.SEVERE, "[" + module + "][" + code + "] " + message, e);
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	/**
	 * Lets callers skip building an INFO message that the logger would drop.
	 */
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}
}

/*
 * Hands out a TraceProducer over the java.util.logging logger of the given name.
 */
package evdalio.core.trace;

import java.util.logging.Logger;

public class TraceManager {

	public TraceProducer createTraceProducer(String name) {
		return new TraceProducer(Logger.getLogger(name));
	}
}

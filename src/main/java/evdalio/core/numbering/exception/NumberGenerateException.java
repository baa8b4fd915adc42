/*
 * Checked, unlike the DAO exceptions, so callers of generateNumber must handle or declare it.
 */
package evdalio.core.numbering.exception;

public class NumberGenerateException extends Exception {

	public NumberGenerateException(String message) {
		super(message);
	}

	public NumberGenerateException(Throwable cause) {
		super(cause);
	}
}

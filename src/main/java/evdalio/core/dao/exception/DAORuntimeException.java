/*
 * Unchecked DAO failure, built either from a message or by wrapping a cause.
 */
package evdalio.core.dao.exception;

public class DAORuntimeException extends RuntimeException {

	public DAORuntimeException(String message) {
		super(message);
	}

	public DAORuntimeException(Throwable cause) {
		super(cause);
	}
}

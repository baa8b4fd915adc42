/*
 * A DAORuntimeException subtype, so write failures can be caught by either type.
 */
package evdalio.core.dao.exception;

public class PersistenceException extends DAORuntimeException {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}

package evdalio.core.dao.exception;

/**
 * Unchecked: callers such as PersistenceManager.insertOrUpdate call methods that declare it
 * without declaring it themselves.
 */
public class DAOException extends RuntimeException {

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}
}

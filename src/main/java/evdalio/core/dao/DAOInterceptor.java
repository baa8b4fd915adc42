package evdalio.core.dao;

/**
 * Plugged into DAOInterceptorManager; called before and after each DAO operation.
 */
public interface DAOInterceptor {
	void intercept(Object obj, DAOOperation operation, DAOInterceptorType type);
}

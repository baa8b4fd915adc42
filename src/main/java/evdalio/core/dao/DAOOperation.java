/*
 * The kind of call each DAOInterceptor is told it is wrapping.
 */
package evdalio.core.dao;

public enum DAOOperation {
	INSERT, UPDATE, UPDATE_WITHOUT_NULLVALUE, DELETE, FIND
}

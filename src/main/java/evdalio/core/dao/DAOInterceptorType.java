/*
 * Passed to each DAOInterceptor to mark the call's phase.
 */
package evdalio.core.dao;

public enum DAOInterceptorType {
	BEFORE, AFTER
}

package evdalio.core.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the configured interceptors in their configured order; with none configured nothing runs.
 */
public class DAOInterceptorManager {
	private List<DAOInterceptor> interceptors = new ArrayList<DAOInterceptor>();

	public void runInterceptor(Object obj, DAOOperation operation, DAOInterceptorType type) {
		for (DAOInterceptor interceptor : interceptors) {
			interceptor.intercept(obj, operation, type);
		}
	}

	public void setInterceptors(List<DAOInterceptor> interceptors) {
		this.interceptors = interceptors;
	}
}

package evdalio.core.dao.impl.lightweight;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evdalio.core.dao.DAOInterceptor;
import evdalio.core.dao.DAOInterceptorType;
import evdalio.core.dao.DAOOperation;
import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.dao.DAOQueryEnhancer;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.numbering.NumberSystemManager;
import example.Tag;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * The services an application plugs in, each recording its calls: the tag number system, query
 * enhancer and label mapper, the DAO interceptor and the AOP rows' method interceptor.
 */
public class TestHooks implements NumberSystemManager, DAOQueryEnhancer, DAOQueryCallback, DAOInterceptor,
		MethodInterceptor {
	static final List<String> calls = new ArrayList<String>();
	private static long number = 100;

	public Object generateNumber(String docType, String typeName, Object bean, boolean commit) {
		calls.add("number " + docType + " " + typeName);
		return ++number;
	}

	/** Hides the tag named "hidden" from find. */
	public JDBCQueryMeta loadEnhancedQuery(String tableName) {
		JDBCQueryMeta meta = new JDBCQueryMeta();
		meta.setSql("name <> ?");
		meta.setParameters(new Object[] { "hidden" });
		return meta;
	}

	public void handleRow(Object row) {
		((Tag) row).setLabel("#" + ((Tag) row).getName());
	}

	public void handleAfterLoadedAllData(Collection resultSet) {
		calls.add("loaded " + resultSet.size());
	}

	public void intercept(Object obj, DAOOperation operation, DAOInterceptorType type) {
		calls.add(operation + " " + type);
	}

	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		calls.add(method.getName());
		return proxy.invokeSuper(obj, args);
	}
}

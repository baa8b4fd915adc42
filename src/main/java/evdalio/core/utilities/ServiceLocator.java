/*
 * A singleton that looks up a DataSource by JNDI name.
 */
package evdalio.core.utilities;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * JNDI look-ups, through the InitialContext that the environment configures.
 */
public class ServiceLocator {
	private static final ServiceLocator instance = new ServiceLocator();

	public static ServiceLocator getInstance() {
		return instance;
	}

	public DataSource getDataSource(String jndi) throws NamingException {
		// Builds a new InitialContext on each call. A name bound to something other than a
		// DataSource throws ClassCastException.
		return (DataSource) new InitialContext().lookup(jndi);
	}
}

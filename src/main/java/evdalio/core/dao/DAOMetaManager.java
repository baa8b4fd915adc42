package evdalio.core.dao;

import org.apache.commons.beanutils.PropertyUtils;

import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.meta.JDBCBaseMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.ioc.MKernelIOCFactory;

/**
 * Named queries: each is a JDBCBaseMeta bean in the container, named by its bean id.
 */
public class DAOMetaManager {

	public JDBCBaseMeta loadMeta(String name) throws DAORuntimeException {
		Object meta = MKernelIOCFactory.getIocContainer().getService(name);
		if (!(meta instanceof JDBCBaseMeta)) {
			throw new DAORuntimeException("No DAO meta named " + name);
		}
		return (JDBCBaseMeta) meta;
	}

	/**
	 * A copy to fill with parameters, so the stored meta stays as configured.
	 */
	public JDBCQueryMeta cloneQueryMeta(JDBCQueryMeta queryMeta) throws DAORuntimeException {
		JDBCQueryMeta cloneMeta = new JDBCQueryMeta();
		try {
			PropertyUtils.copyProperties(cloneMeta, queryMeta);
		} catch (Exception e) {
			throw new DAORuntimeException(e);
		}
		return cloneMeta;
	}
}

/*
 * The base of the lightweight DAO tests. It loads the container once and takes the persistence,
 * query, executor, cache and dictionary beans from it. Before each test it reruns the example's
 * table script, empties the customer cache region and clears the recorded hook calls. The static
 * helpers build query metas and read rows. The builders make example entities, and only customer
 * saves its entity.
 */
package evdalio.core.dao.impl.lightweight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import evdalio.core.cache.CacheManager;
import evdalio.core.dao.DAOExecutor;
import evdalio.core.dao.PersistenceManager;
import evdalio.core.dao.QueryManager;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.ioc.MKernelIOCFactory;
import example.Customer;
import example.Example;
import example.Item;
import example.Order;
import example.Tag;

/**
 * The beans of dao-test.xml, fresh tables and an empty cache region before each test, and
 * builders of the example's entities.
 */
public abstract class DaoTestSupport {
	static final String REGION = "PO_CACHE_EV_CUSTOMER";
	/**
	 * Static, so the container is built on first use of this class and shared by every test class
	 * in the JVM. The ioc.config property must name the test XML before then, or the library
	 * default is loaded.
	 */
	static final MKernelIOCFactory container = MKernelIOCFactory.getIocContainer();
	static final PersistenceManager persistenceManager = (PersistenceManager) container.getService("persistenceManager");
	static final QueryManager queryManager = (QueryManager) container.getService("queryManager");
	static final DAOExecutor executor = (DAOExecutor) container.getService("daoExecutor");
	static final CacheManager cache = (CacheManager) container.getService("ehCacheManager");
	static final DataDictionaryManager dictionary = (DataDictionaryManager) container.getService("dataDictionaryManager");

	@Before
	public void resetTables() {
		executor.executeSqlScript(Example.TABLES);
		// Empties the region, so entries cached by an earlier test do not answer the next test's
		// reads.
		cache.endCheckpoint(REGION);
		TestHooks.calls.clear();
	}

	static JDBCQueryMeta query(String sql, Object... params) {
		JDBCQueryMeta meta = new JDBCQueryMeta();
		meta.setSql(sql);
		meta.setParameters(params);
		return meta;
	}

	static List<Map> rows(String sql, Object... params) {
		// Copies the collection into a list so tests can index rows; each row is taken to be a
		// Map.
		return new ArrayList<Map>(executor.executeQuery(query(sql, params)));
	}

	/** The single column of each row. */
	static List<Object> values(String sql, Object... params) {
		List<Object> values = new ArrayList<Object>();
		for (Map row : rows(sql, params)) {
			// Takes the first value in the row map's order. With more than one column that choice
			// is not fixed, so pass single-column queries.
			values.add(row.values().iterator().next());
		}
		return values;
	}

	static Customer customer(long id, String name) {
		Customer customer = new Customer();
		customer.setId(id);
		customer.setName(name);
		// Unlike the other builders, this one inserts the entity at once, so orders built later
		// can refer to a stored customer.
		persistenceManager.insert(customer);
		return customer;
	}

	static Order order(Long id, String orderNo, Customer customer, Item... items) {
		Order order = new Order();
		order.setId(id);
		order.setOrderNo(orderNo);
		order.setCustomer(customer);
		// Links both ways: the order holds a mutable copy of the items, and each item points back
		// to the order. Nothing is saved here.
		order.setItems(new ArrayList<Item>(Arrays.asList(items)));
		for (Item item : items) {
			item.setOrder(order);
		}
		return order;
	}

	static Item item(Long id, String name) {
		Item item = new Item();
		item.setId(id);
		item.setName(name);
		return item;
	}

	static Tag tag(Long id, String name) {
		Tag tag = new Tag();
		tag.setId(id);
		tag.setName(name);
		return tag;
	}
}

/*
 * Checks DAOQueryHelper's loading of related data. A loaded value is also stored on the master; a
 * relation with no rows returns null and leaves the master's list alone; single related objects
 * land in the customer's cache region; and each join mapping returns only the master's rows. The
 * @Before method builds two customers, three orders, three items and two tags joined through the
 * order-tag table, which the expected id sets below come from. Rows from the aop query manager are
 * proxies that log getter calls and carry the non-updatable foreign key.
 */
package evdalio.core.dao.impl.lightweight;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import evdalio.core.dao.DAOQueryHelper;
import evdalio.core.dao.QueryManager;
import evdalio.core.utilities.ClassUtilities;
import example.Customer;
import example.Item;
import example.Order;
import example.Tag;

public class RelationTest extends DaoTestSupport {
	static final DAOQueryHelper helper = (DAOQueryHelper) container.getService("daoQueryHelper");
	static final QueryManager aopQueryManager = (QueryManager) container.getService("aopQueryManager");

	@Before
	public void twoCustomersWithOrdersItemsAndTags() {
		Customer ada = customer(1, "Ada");
		Tag red = tag(7L, "red"), blue = tag(8L, "blue");
		persistenceManager.insert(red);
		persistenceManager.insert(blue);
		Order first = order(1L, "A-1", ada, item(1L, "pen"), item(2L, "ink"));
		first.setTags(asList(red));
		persistenceManager.insert(first);
		Order second = order(2L, "B-1", customer(2, "Bob"), item(3L, "pad"));
		second.setTags(asList(red, blue));
		persistenceManager.insert(second);
		persistenceManager.insert(order(3L, "A-2", ada));
	}

	/**
	 * Loads an order by key through the plain query manager.
	 */
	private static Order find(long id) {
		return (Order) queryManager.find(order(id, null, null));
	}

	/**
	 * Gathers ids into a TreeSet, so a Collection or an Object array compares as one sorted string
	 * whatever the row order.
	 */
	private static String ids(Object related) {
		TreeSet<Object> ids = new TreeSet<Object>();
		for (Object row : related instanceof Collection ? (Collection) related : asList((Object[]) related)) {
			ids.add(ClassUtilities.getPropertyValue(row, "id"));
		}
		return ids.toString();
	}

	@Test
	public void loadsARelationAsObjectListOrArrayOntoTheMasterAndCachesSingleValues() {
		Order first = find(1);
		// The returned value is the same instance that is set on the master.
		assertSame(helper.loadRelatedDataByPropertyName(first, "items", false), first.getItems());
		Customer ada = (Customer) helper.loadRelatedDataByPropertyName(first, "customer", false);
		assertSame(ada, first.getCustomer());
		assertSame(helper.loadRelatedDataByPropertyName(ada, "orders", false), ada.getOrders());
		// Ada owns orders 1 and 3, loaded as an array.
		assertEquals(2, ada.getOrders().length);

		Order third = find(3);
		List<Item> none = new ArrayList<Item>();
		third.setItems(none);
		// Order 3 has no items, so the load returns null and the list set on it stays.
		assertNull(helper.loadRelatedDataByPropertyName(third, "items", false));
		assertSame(none, third.getItems());

		// an AOP row carries the foreign key that keys the customer's cache region
		Order proxy = (Order) aopQueryManager.find(order(1L, null, null));
		Customer cached = (Customer) helper.loadRelatedDataByPropertyName(proxy, "customer", false);
		assertSame(cached, cache.get(ada, REGION));
		// a second load is served from the region, and stored on the master as well
		Order again = (Order) aopQueryManager.find(order(1L, null, null));
		assertSame(cached, helper.loadRelatedDataByPropertyName(again, "customer", false));
		assertSame(cached, again.getCustomer());
	}

	@Test
	public void eachJoinKindReturnsOnlyTheMastersRows() {
		Order second = find(2);
		// @JoinColumn
		assertEquals("Bob", ((Customer) helper.loadRelatedDataByPropertyName(second, "customer", false)).getName());
		// mappedBy to @JoinColumns
		assertEquals("[3]", ids(helper.loadRelatedDataByPropertyName(second, "items", false)));
		// @JoinTable
		assertEquals("[7, 8]", ids(helper.loadRelatedDataByPropertyName(second, "tags", false)));
		// mappedBy to @JoinTable
		assertEquals("[1, 2]", ids(helper.loadRelatedDataByPropertyName(tag(7L, null), "orders", false)));
		// mappedBy to @JoinColumn
		Customer ada = new Customer();
		// Only the id is needed to find the orders that point at customer 1.
		ada.setId(1L);
		assertEquals("[1, 3]", ids(helper.loadRelatedDataByPropertyName(ada, "orders", false)));
	}

	@Test
	public void aopRowsAreProxiesCarryingTheNonUpdatableForeignKey() {
		Order proxy = (Order) aopQueryManager.find(order(2L, null, null));
		// The class is not Order itself, so the row is a generated subclass.
		assertNotSame(Order.class, proxy.getClass());
		TestHooks.calls.clear();
		assertEquals("B-1", proxy.getOrderNo());
		// Reading one property logs exactly one getter name.
		assertEquals(asList("getOrderNo"), TestHooks.calls);
		assertEquals(2L, ClassUtilities.getPropertyValueOfEnhancer(proxy, "CUSTOMER_ID"));
		// A row from the plain query manager carries no such key.
		assertNull(ClassUtilities.getPropertyValueOfEnhancer(find(2), "CUSTOMER_ID"));
	}
}

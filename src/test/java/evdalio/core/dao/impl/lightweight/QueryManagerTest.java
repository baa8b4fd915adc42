package evdalio.core.dao.impl.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import example.Order;

public class QueryManagerTest extends DaoTestSupport {

	/** The smoke test: what the persistence manager inserts, the query manager finds by key. */
	@Test
	public void findByKeyInItsThreeForms() {
		Order order = order(1L, "A-1", customer(1, "Ada"));
		order.setAmount(new BigDecimal("9.90"));
		persistenceManager.insert(order);

		Order found = (Order) queryManager.find(order(1L, null, null));
		assertEquals("A-1", found.getOrderNo());
		assertEquals(new BigDecimal("9.90"), found.getAmount());
		Order partial = (Order) queryManager.find(order(1L, null, null), new String[] { "ID", "ORDER_NO" });
		assertEquals("A-1", partial.getOrderNo());
		assertNull(partial.getAmount());
		assertEquals("A-1", ((Order) queryManager.find(order(1L, null, null), null, false)).getOrderNo());
		assertNull(queryManager.find(order(2L, null, null)));
	}
}

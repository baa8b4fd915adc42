/*
 * Checks the query manager's reads: find by key with all or chosen columns, findByAnyCriteria on
 * an example's set properties, paged finds with an optional order-by, and the query enhancer and
 * row-mapper hooks. Rows are written through the persistence manager first, so each test also
 * confirms that the two agree.
 */
package evdalio.core.dao.impl.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import evdalio.core.dao.meta.Pagination;
import example.Customer;
import example.Item;
import example.Order;
import example.Tag;

public class QueryManagerTest extends DaoTestSupport {

	/** The smoke test: what the persistence manager inserts, the query manager finds by key. */
	@Test
	public void findByKeyInItsThreeForms() {
		Order order = order(1L, "A-1", customer(1, "Ada"));
		order.setAmount(new BigDecimal("9.90"));
		persistenceManager.insert(order);

		// Only the id is set, so the key alone picks the row.
		Order found = (Order) queryManager.find(order(1L, null, null));
		assertEquals("A-1", found.getOrderNo());
		assertEquals(new BigDecimal("9.90"), found.getAmount());
		// A column list limits what is loaded, so amount stays null.
		Order partial = (Order) queryManager.find(order(1L, null, null), new String[] { "ID", "ORDER_NO" });
		assertEquals("A-1", partial.getOrderNo());
		assertNull(partial.getAmount());
		// With a null column list, the order number is still loaded.
		assertEquals("A-1", ((Order) queryManager.find(order(1L, null, null), null, false)).getOrderNo());
		// A missing key gives null rather than an exception.
		assertNull(queryManager.find(order(2L, null, null)));
	}

	@Test
	public void findByAnyCriteriaInItsThreeForms() {
		Customer ada = customer(1, "Ada");
		persistenceManager.insert(order(1L, "A-1", ada));
		persistenceManager.insert(order(2L, "A-2", ada));
		persistenceManager.insert(order(3L, "B-1", customer(2, "Bob")));

		// The customer is the only criterion, which matches Ada's two orders.
		assertEquals(2, queryManager.findByAnyCriteria(order(null, null, ada)).size());
		Order only = (Order) queryManager.findByAnyCriteria(order(null, "B-1", null), new String[] { "ID" }, false)
				.iterator().next();
		assertEquals(Long.valueOf(3), only.getId());
		assertNull(only.getOrderNo());
		// the row that passes maxSize is still kept
		assertEquals(2, queryManager.findByAnyCriteria(new Order(), false, 1).size());
	}

	@Test
	public void aNonUpdatableRelationWithoutJoinColumnIsNoCriterion() {
		persistenceManager.insert(order(1L, "A-1", customer(1, "Ada"), item(1L, "pen")));
		// Marks Item.order non-updatable in the shared dictionary; finally removes the mark again.
		List<String> nonUpdate = dictionary.getEntityMetaByClazz(Item.class).getOne2OneNonUpdate();
		nonUpdate.add("order");
		try {
			Item pen = item(null, "pen");
			pen.setOrder(order(1L, null, null));
			// The relation is not used as a criterion, so the name alone finds item 1.
			assertEquals(Long.valueOf(1), ((Item) queryManager.findByAnyCriteria(pen).iterator().next()).getId());
		} finally {
			nonUpdate.remove("order");
		}
	}

	@Test
	public void findWithPaginationWithAndWithoutOrderBy() {
		Customer ada = customer(1, "Ada");
		for (long id = 1; id <= 3; id++) {
			persistenceManager.insert(order(id, "A-" + id, ada));
		}
		// Page 2 of size 2 over three orders: two pages, with one row on the last.
		Pagination page = queryManager.findWithPagination(new Order(), 2, 2);
		assertEquals(2, page.getPageNo());
		assertEquals(2, page.getTotalPage());
		assertEquals(3, page.getTotalCount());
		assertEquals(1, page.getResultSet().size());
		// With the order-by appended, page 1 starts with the highest id.
		page = queryManager.findWithPagination(order(null, null, ada), 1, 2, " order by id desc");
		assertEquals(Long.valueOf(3), ((Order) page.getResultSet().iterator().next()).getId());
	}

	@Test
	public void pagePastTheLastIsPageZeroWithTheTrueTotalAndAnEmptyTableHasNoPages() {
		persistenceManager.insert(order(1L, "A-1", customer(1, "Ada")));
		// Page 5 of size 10 lies past the only page, so pageNo falls to 0 while the page count
		// stays 1.
		Pagination page = queryManager.findWithPagination(new Order(), 5, 10);
		assertEquals(0, page.getPageNo());
		assertEquals(1, page.getTotalPage());
		assertTrue(page.getResultSet().isEmpty());
		// With no items stored, both pageNo and the page count are 0.
		page = queryManager.findWithPagination(new Item(), 1, 10);
		assertEquals(0, page.getPageNo());
		assertEquals(0, page.getTotalPage());
	}

	@Test
	public void queryEnhancerNarrowsFindAndDescMapperFillsEachRow() {
		persistenceManager.insert(tag(7L, "red"));
		persistenceManager.insert(tag(8L, "hidden"));
		// The row mapper prefixes the label, and a hook records one loaded row.
		assertEquals("#red", ((Tag) queryManager.find(tag(7L, null))).getLabel());
		assertTrue(TestHooks.calls.contains("loaded 1"));
		// The enhancer leaves out the tag named hidden, so find returns null.
		assertNull(queryManager.find(tag(8L, null)));
	}
}

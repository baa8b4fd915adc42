/*
 * Checks the persistence manager's writes against the tables. It covers inserts that cascade to
 * items and order-tag link rows with interceptor calls around them, updates and merges by key,
 * status-driven cascades on update, null refusal, deletes, insertOrUpdate, batch deletes, boolean
 * columns, key numbering and the cache region. Tests that change the shared dictionary metadata
 * for Order or Item restore it in finally, so later tests see the original mapping.
 * TestHooks.calls records hook calls and is cleared wherever an exact sequence is checked.
 */
package evdalio.core.dao.impl.lightweight;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import evdalio.core.dao.exception.PersistenceException;
import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.ForeignKeyMeta;
import example.Customer;
import example.Item;
import example.Order;
import example.Tag;

public class PersistenceManagerTest extends DaoTestSupport {

	@Test
	public void insertCascadesToChildrenAndLinkRowsBetweenInterceptors() {
		Tag red = tag(7L, "red");
		// The tag is inserted first, so the link row written with the order points at an existing
		// tag.
		persistenceManager.insert(red);
		Order order = order(1L, "A-1", customer(1, "Ada"), item(1L, "pen"), item(2L, "ink"));
		order.setPaid(true);
		order.setTags(asList(red));
		// Clearing here keeps only the calls made by the order insert below.
		TestHooks.calls.clear();
		persistenceManager.insert(order);

		Map row = rows("select customer_id, paid from EV_ORDER where id = ?", 1L).get(0);
		assertEquals(1L, row.get("customer_id"));
		// The boolean paid is stored as 1.
		assertEquals(1, row.get("paid"));
		assertEquals(asList(1L, 2L), values("select id from EV_ITEM where order_id = ? order by id", 1L));
		assertEquals(asList(7L), values("select tag_id from EV_ORDER_TAG where order_id = ?", 1L));
		// Each item's before and after pair falls between the order's own before and after: order
		// before, item 1 pair, item 2 pair, order after.
		assertEquals("[INSERT BEFORE, INSERT BEFORE, INSERT AFTER, INSERT BEFORE, INSERT AFTER, INSERT AFTER]",
				TestHooks.calls.toString());
	}

	@Test
	public void updateAndMergeWriteEveryFieldByKey() {
		Order order = order(1L, "A-1", customer(1, "Ada"));
		order.setAmount(new BigDecimal("9.90"));
		persistenceManager.insert(order);
		// Nulling the amount and clearing paid shows that update writes every field by key, nulls
		// included; false is stored as 0.
		order.setAmount(null);
		order.setPaid(false);
		persistenceManager.update(order);
		Map row = rows("select amount, paid from EV_ORDER").get(0);
		assertNull(row.get("amount"));
		assertEquals(0, row.get("paid"));
		order.setOrderNo("A-2");
		persistenceManager.merge(order);
		assertEquals(asList("A-2"), values("select order_no from EV_ORDER"));
	}

	@Test
	public void updateCascadesChildrenByBeanStatus() {
		Tag red = tag(7L, "red"), blue = tag(8L, "blue");
		persistenceManager.insert(red);
		persistenceManager.insert(blue);
		Item kept = item(1L, "pen"), dropped = item(2L, "ink"), added = item(3L, "pad");
		Order order = order(1L, "A-1", customer(1, "Ada"), kept, dropped);
		order.setTags(new ArrayList<Tag>(asList(red)));
		persistenceManager.insert(order);

		// kept is MODIFIED, so it is rewritten; dropped is DELETED, so its row goes; added is new
		// in the list, so it is inserted.
		kept.setName("quill");
		kept.setBeanStatus("MODIFIED");
		dropped.setBeanStatus("DELETED");
		added.setOrder(order);
		order.getItems().add(added);
		// A DELETED tag loses only its link row, and blue, newly in the list, gains one.
		red.setBeanStatus("DELETED");
		order.getTags().add(blue);
		persistenceManager.update(order);
		// Rows in id order: 1 renamed, 2 removed, 3 added.
		assertEquals(asList("quill", "pad"), values("select name from EV_ITEM order by id"));
		assertEquals(asList(8L), values("select tag_id from EV_ORDER_TAG"));

		// a DELETED one-to-one clears its column and its back-reference, named by the class
		OrderCustomer gone = new OrderCustomer();
		gone.setOrder(order);
		gone.setBeanStatus("DELETED");
		order.setCustomer(gone);
		order.setItems(null);
		persistenceManager.update(order);
		assertNull(rows("select customer_id from EV_ORDER").get(0).get("customer_id"));
		assertNull(gone.getOrder());
	}

	/** A customer that refers back to its one order. */
	public static class OrderCustomer extends Customer {
		private Order order;

		public Order getOrder() {
			return order;
		}

		public void setOrder(Order order) {
			this.order = order;
		}
	}

	@Test
	public void nullOneToOneIsRefusedUnlessNullableAndAModifiedByValueOneCascadesOnEveryUpdate() {
		// With the default mapping, the customer relation is by reference and non-updatable with a
		// non-nullable key, so a null customer is refused.
		assertRefused(() -> persistenceManager.insert(order(1L, "A-1", null)), "customer can not be null!");
		// the order's customer held by value, its foreign key nullable
		DataEntityMeta meta = dictionary.getEntityMetaByClazz(Order.class);
		// Moves customer from the by-reference and non-updatable lists to by-value and makes its
		// key nullable. The finally block undoes each step, because the dictionary is shared with
		// every other test.
		ForeignKeyMeta fk = meta.getForeignKeyMeta("customer").get(0);
		meta.getOne2OneNonUpdate().remove("customer");
		meta.getByReferenceOne2One().remove("customer");
		meta.getByValueOne2One().add("customer");
		fk.setNullable(true);
		try {
			persistenceManager.insert(order(1L, "A-1", null));
			assertNull(rows("select customer_id from EV_ORDER").get(0).get("customer_id"));
			Customer ada = customer(1, "Ada");
			ada.setName("Ann");
			ada.setBeanStatus("MODIFIED");
			// With a MODIFIED by-value customer, this call both sets the key column and writes the
			// customer's new name.
			persistenceManager.updateWithoutNullValue(order(1L, "A-1", ada));
			assertEquals(asList(1L), values("select customer_id from EV_ORDER"));
			assertEquals(asList("Ann"), values("select name from EV_CUSTOMER"));
		} finally {
			fk.setNullable(false);
			meta.getByValueOne2One().remove("customer");
			meta.getByReferenceOne2One().add("customer");
			meta.getOne2OneNonUpdate().add("customer");
		}
	}

	@Test
	public void aFailedLinkRowFailsTheInsertAndTheDelete() {
		Tag red = tag(7L, "red");
		persistenceManager.insert(red);
		Order order = order(1L, "A-1", customer(1, "Ada"));
		order.setTags(asList(red));
		// With the link table gone, the link-row write fails, and both the insert and the delete
		// must throw. The empty suffix accepts any message.
		executor.executeSqlScript("drop table EV_ORDER_TAG");
		assertRefused(() -> persistenceManager.insert(order), "");
		assertRefused(() -> persistenceManager.delete(order), "");
	}

	@Test
	public void updateWithoutNullValueLeavesNullPropertiesOut() {
		Order order = order(1L, "A-1", customer(1, "Ada"));
		order.setAmount(new BigDecimal("9.90"));
		persistenceManager.insert(order);
		// A fresh order whose amount is null: only non-null properties are written, so the stored
		// amount survives.
		persistenceManager.updateWithoutNullValue(order(1L, "A-2", order.getCustomer()));
		Map row = rows("select order_no, amount from EV_ORDER").get(0);
		assertEquals("A-2", row.get("order_no"));
		assertEquals(new BigDecimal("9.90"), row.get("amount"));
	}

	@Test
	public void deleteRemovesChildrenAndLinkRowsByKeyElseByEveryField() {
		Tag red = tag(7L, "red");
		persistenceManager.insert(red);
		Customer ada = customer(1, "Ada");
		customer(2, "Bob");
		Order order = order(1L, "A-1", ada, item(1L, "pen"));
		order.setTags(asList(red));
		persistenceManager.insert(order);
		persistenceManager.insert(order(2L, "A-2", ada, item(2L, "ink")));

		// Deleting by key removes order 1, its item and its link rows, and leaves order 2 with its
		// item.
		persistenceManager.delete(order);
		assertEquals(asList(2L), values("select id from EV_ORDER"));
		assertEquals(asList(2L), values("select id from EV_ITEM"));
		assertTrue(rows("select tag_id from EV_ORDER_TAG").isEmpty());
		// bob has no id, so the delete matches on every field that is set, here just the name.
		Customer bob = new Customer();
		bob.setName("Bob");
		persistenceManager.delete(bob);
		assertEquals(asList(1L), values("select id from EV_CUSTOMER"));
	}

	@Test
	public void insertOrUpdateInsertsWhatFindMissesAndUpdatesWhatItFinds() {
		Customer ada = new Customer();
		ada.setId(1L);
		ada.setName("Ada");
		// The first call finds no id 1 and inserts; the second finds it and updates.
		persistenceManager.insertOrUpdate(ada);
		ada.setName("Ann");
		persistenceManager.insertOrUpdate(ada);
		assertEquals(asList("Ann"), values("select name from EV_CUSTOMER"));
	}

	@Test
	public void batchDeleteRemovesEveryRowMatchingTheExample() {
		customer(1, "Ada");
		customer(2, "Ada");
		customer(3, "Bob");
		Customer example = new Customer();
		example.setName("Ada");
		// The example's name is its only set field, so both Ada rows go and Bob stays.
		persistenceManager.batchDelete(example);
		assertEquals(asList(3L), values("select id from EV_CUSTOMER"));
	}

	@Test
	public void deleteByAnyFieldsMatchesTheColumnValues() {
		customer(1, "Ada");
		customer(2, "Bob");
		// The map keys are column names, given in upper case.
		persistenceManager.deleteByAnyFields("EV_CUSTOMER", Collections.singletonMap("NAME", "Ada"));
		assertEquals(asList(2L), values("select id from EV_CUSTOMER"));
	}

	@Test
	public void booleansAreWrittenAsOneAndZeroAndReadBack() {
		for (long id = 1; id <= 2; id++) {
			Customer customer = new Customer();
			customer.setId(id);
			customer.setName("C" + id);
			customer.setVip(id == 1);
			persistenceManager.insert(customer);
		}
		// Read raw, the column holds 1 and 0; through find, the values come back as Boolean true
		// and false.
		assertEquals(asList(1, 0), values("select vip from EV_CUSTOMER order by id"));
		Customer probe = new Customer();
		probe.setId(1L);
		assertEquals(true, ((Customer) queryManager.find(probe)).getVip());
		probe.setId(2L);
		assertEquals(false, ((Customer) queryManager.find(probe)).getVip());
	}

	@Test
	public void emptyKeyIsNumberedByTheServiceItsFieldNames() {
		Tag tag = tag(null, "red");
		// The null key is filled in before the insert, and the recorded call names TAG and the
		// key's Java type.
		persistenceManager.insert(tag);
		assertEquals(asList(tag.getId()), values("select id from EV_TAG"));
		assertTrue(TestHooks.calls.contains("number TAG java.lang.Long"));
		Item item = item(null, "pen");
		item.setOrder(order(1L, "A-1", null));
		// The item gets no such numbering, so its null id is refused.
		assertRefused(() -> persistenceManager.insert(item), "id can not be null!");
	}

	@Test
	public void nullKeyOrNonNullableFieldIsRefused() {
		Customer nameless = new Customer();
		nameless.setId(1L);
		assertRefused(() -> persistenceManager.insert(nameless), "name can not be null!");
		Customer ada = customer(1, "Ada");
		assertRefused(() -> persistenceManager.update(order(1L, null, ada)), "ORDER_NOcan not be null!");
		// A null id on update is refused as a missing primary key.
		assertRefused(() -> persistenceManager.update(order(null, "A-1", ada)), "PK can not be null!");
	}

	/**
	 * Only a PersistenceException passes. Any other exception escapes and fails the test, and a
	 * call that returns normally fails with the expected text.
	 */
	private static void assertRefused(Runnable call, String message) {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (PersistenceException e) {
			// endsWith lets messages with any prefix match.
			assertTrue(e.getMessage(), e.getMessage().endsWith(message));
		}
	}

	@Test
	public void cacheRegionServesFindAndFollowsUpdateDeleteAndBatchDelete() {
		Customer ada = customer(1, "Ada");
		Customer probe = new Customer();
		probe.setId(1L);
		// Two finds return the same instance, served from the cache region.
		assertSame(queryManager.find(probe), queryManager.find(probe));
		ada.setName("Ann");
		persistenceManager.update(ada);
		// After an update, the region holds the updated object itself.
		assertSame(ada, cache.get(probe, REGION));
		persistenceManager.delete(ada);
		assertNull(cache.get(probe, REGION));

		customer(2, "Bob");
		probe.setId(2L);
		queryManager.find(probe);
		// The example carries id 1 and name Ann, yet customer 2's entry is cleared too, so
		// batchDelete empties the region rather than a single key.
		persistenceManager.batchDelete(ada);
		assertNull(cache.get(probe, REGION));
	}
}

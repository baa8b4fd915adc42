/*
 * Builds the schema through executeSqlScript, then inserts a customer, an order with two items and
 * a second order without items. It reads the first order back by probe, pages over all orders, and
 * loads that order's items. It then changes one item and the order amount, reloads both to print
 * the stored values, and finally deletes the order and reports what remains. Every step uses
 * services taken from the same container.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import evdalio.core.dao.DAOExecutor;
import evdalio.core.dao.DAOQueryHelper;
import evdalio.core.dao.PersistenceManager;
import evdalio.core.dao.QueryManager;
import evdalio.core.dao.meta.Pagination;
import evdalio.core.ioc.MKernelIOCFactory;

/**
 * Stores a customer and an order with two items in MariaDB, reads them back, changes the order
 * and deletes it, printing each result. The container is read from example/example.xml.
 */
public class Example {
	/** The tables, upper-case as the DAO layer writes its SQL; run again to start afresh. */
	public static final String TABLES = "drop table if exists EV_CUSTOMER;"
			+ "create table EV_CUSTOMER (ID bigint primary key, NAME varchar(50) not null, VIP int);"
			+ "drop table if exists EV_ORDER;"
			+ "create table EV_ORDER (ID bigint primary key, ORDER_NO varchar(20) not null, AMOUNT decimal(10,2),"
			+ " PAID int, CUSTOMER_ID bigint);"
			+ "drop table if exists EV_ITEM;"
			+ "create table EV_ITEM (ID bigint primary key, NAME varchar(50), QTY int, ORDER_ID bigint);"
			+ "drop table if exists EV_TAG;"
			+ "create table EV_TAG (ID bigint primary key, NAME varchar(50));"
			+ "drop table if exists EV_ORDER_TAG;"
			+ "create table EV_ORDER_TAG (ORDER_ID bigint, TAG_ID bigint)";

	/**
	 * Each run drops and recreates the tables first, so it can be repeated against the same
	 * database.
	 */
	public static void main(String[] args) {
		MKernelIOCFactory container = MKernelIOCFactory.getIocContainer();
		PersistenceManager persistenceManager = (PersistenceManager) container.getService("persistenceManager");
		QueryManager queryManager = (QueryManager) container.getService("queryManager");
		DAOQueryHelper queryHelper = (DAOQueryHelper) container.getService("daoQueryHelper");
		((DAOExecutor) container.getService("daoExecutor")).executeSqlScript(TABLES);

		Customer customer = new Customer();
		customer.setId(1L);
		customer.setName("Ada");
		customer.setVip(true);
		persistenceManager.insert(customer);
		Order order = newOrder(1L, "A-1", customer);
		order.setItems(new ArrayList<Item>());
		// This creates items 1 and 2 with quantities 1 and 2, each pointing back to the order that
		// supplies its order_id join column.
		for (long id = 1; id <= 2; id++) {
			Item item = new Item();
			item.setId(id);
			item.setName("item " + id);
			item.setQty((int) id);
			item.setOrder(order);
			order.getItems().add(item);
		}
		// Order 1 is inserted with its item list, while order 2 from newOrder has a null list.
		persistenceManager.insert(order);
		persistenceManager.insert(newOrder(2L, "A-2", customer));

		// The probe sets only the id, which becomes the lookup criterion.
		Order probe = new Order();
		probe.setId(1L);
		Order found = (Order) queryManager.find(probe);
		System.out.println("found order " + found.getOrderNo() + ": amount " + found.getAmount() + ", paid "
				+ found.getPaid());
		// The trailing clause is appended to the generated query, and sorting by id descending
		// puts A-2 (id 2) ahead of A-1.
		Pagination page = queryManager.findWithPagination(new Order(), 1, 1, " order by id desc");
		System.out.println("page " + page.getPageNo() + " of " + page.getTotalPage() + ": order "
				+ ((Order) page.getResultSet().iterator().next()).getOrderNo());
		List<Item> items = (List<Item>) queryHelper.loadRelatedDataByPropertyName(found, "items", false);
		for (Item item : items) {
			System.out.println("item " + item.getId() + ": " + item.getName() + " x " + item.getQty());
		}

		// Loaded children carry no status: mark the one that changed, and drop the rest from the
		// cascade, which would otherwise insert them again.
		Item changed = items.get(0);
		changed.setQty(5);
		// This points the changed item at the reloaded order, which supplies its order_id.
		changed.setOrder(found);
		changed.setBeanStatus("MODIFIED");
		found.getItems().retainAll(java.util.Collections.singleton(changed));
		found.setAmount(new BigDecimal("12.50"));
		found.setCustomer(customer);
		persistenceManager.update(found);
		// Reloading shows the stored values: amount 12.50 and a quantity of 5 for the changed
		// item.
		found = (Order) queryManager.find(probe);
		items = (List<Item>) queryHelper.loadRelatedDataByPropertyName(found, "items", false);
		System.out.println("updated order " + found.getOrderNo() + ": amount " + found.getAmount() + ", item "
				+ items.get(0).getId() + " x " + items.get(0).getQty());

		// The same probe is used afterwards, and the item count shows whether any items remain
		// after the delete.
		persistenceManager.delete(found);
		System.out.println("deleted order " + found.getOrderNo() + ": found again " + queryManager.find(probe)
				+ ", items left " + queryManager.findByAnyCriteria(new Item()).size());
	}

	/**
	 * Every order built here starts with an amount of 9.90, unpaid, with no items.
	 */
	private static Order newOrder(Long id, String orderNo, Customer customer) {
		Order order = new Order();
		order.setId(id);
		order.setOrderNo(orderNo);
		order.setAmount(new BigDecimal("9.90"));
		order.setPaid(false);
		order.setCustomer(customer);
		return order;
	}
}

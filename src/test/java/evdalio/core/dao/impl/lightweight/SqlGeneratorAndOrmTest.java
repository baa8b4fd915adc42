/*
 * Tests the lightweight SQL generator and ORM utilities against the example entities, using
 * services from the shared IOC container. The first test checks the exact SQL text for insert,
 * query, update and delete. It also checks how criteria and their parameters are appended, how a
 * trailing "and" is trimmed, and which enhanced fields Order's dictionary metadata yields. The
 * second test registers Customer's column annotations, resolves properties and columns on the
 * class and on a CGLIB proxy of it, and copies paired values from a Customer into an Order.
 */
package evdalio.core.dao.impl.lightweight;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;

import org.junit.Test;

import evdalio.core.dao.impl.lightweight.orm.LightweightOrmUtilities;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSQLGenerator;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.aop.CGLibUtilities;
import evdalio.core.utilities.bean.ObjectPair;
import example.Customer;
import example.Order;

public class SqlGeneratorAndOrmTest {
	/**
	 * Fetched once when the class loads and shared by both tests.
	 */
	static final MKernelIOCFactory container = MKernelIOCFactory.getIocContainer();

	@Test
	public void generatorWritesStatementsCriteriaAndEnhancedFields() {
		LightweightSQLGenerator generator = (LightweightSQLGenerator) container.getService("daoLightweightSqlGenerator");
		String[] fields = { "A", "B" };
		// The double space before "values" is part of the generated text, so the expected string
		// has to keep it.
		assertEquals("insert into T (A,B)  values(?,?)", generator.generateInsertSQL("T", fields));
		// Passing the same array as criteria turns each field into "X=?", joined by " and ".
		assertEquals("select A,B from T where A=? and B=?", generator.generateQuerySQL("T", fields, fields));
		// An empty criteria array produces no where clause at all.
		assertEquals("select A,B from T", generator.generateQuerySQL("T", fields, new String[0]));
		assertEquals("update T set A=?,B=? where A=? and B=?", generator.generateUpdateSQL("T", fields, fields));
		assertEquals("delete from T where A=? and B=?", generator.generateDeleteSQL("T", fields));
		List<Object> params = new ArrayList<Object>();
		// A value of 1 returns the clause unchanged and adds 1 to params, while an empty-string
		// value returns "" and adds nothing, so params ends up as just [1].
		assertEquals(" and A=?", generator.appendCriteria(" and A=?", params, 1));
		assertEquals("", generator.appendCriteria(" and B=?", params, ""));
		assertEquals(asList((Object) 1), params);
		// The trailing "and" is stripped whether a bare newline or a newline and tab follows it,
		// and the space before it stays.
		assertEquals("select A from T where A=? ", generator.trimAndStatement("select A from T where A=? and\n"));
		assertEquals("select A from T where A=? ", generator.trimAndStatement("select A from T where A=? and\n\t"));
		DataDictionaryManager dictionary = (DataDictionaryManager) container.getService("dataDictionaryManager");
		// Order's metadata yields only "customer_id", the name declared on its customer join
		// column.
		assertEquals(asList("customer_id"), LightweightSQLGenerator.loadEnhancedFields(dictionary
				.getEntityMetaByClazz(Order.class)));
	}

	@Test
	public void ormRegistryMapsColumnsOfAClassAndItsProxiesAndCopiesPairedValues() throws Exception {
		List<Column> columns = new ArrayList<Column>();
		for (String property : new String[] { "name", "vip" }) {
			// The @Column annotation is read from each property's read accessor, here giving NAME
			// and VIP.
			columns.add(ClassUtilities.getAccessor(Customer.class, property, "read").getAnnotation(Column.class));
		}
		// This registers those columns plus "id" as an extra field for Customer, and every lookup
		// below depends on that registration.
		LightweightOrmUtilities.runPropertiesAnnotationAware(columns, asList("id"), Customer.class);
		// The proxy's generated subclass, built with TestHooks as the interceptor, is used only
		// for its class.
		Class proxyClass = CGLibUtilities.createProxyObjectWithCache(Customer.class, new TestHooks(), null, false,
				Collections.<ObjectPair<String, Class>> emptyList()).getClass();
		// Lookups on the proxy class resolve through Customer's mapping, so the column NAME maps
		// back to the property name.
		assertEquals("name", LightweightOrmUtilities.getPropertyName(proxyClass, "NAME"));
		assertEquals("VIP", LightweightOrmUtilities.getDbField(Customer.class, "vip"));
		// The property id has no @Column, so its column stays "id" as registered.
		assertEquals("id", LightweightOrmUtilities.getDbField(proxyClass, "id"));
		// The annotated columns come first in list order, followed by the extra fields.
		assertArrayEquals(new String[] { "NAME", "VIP", "id" }, LightweightOrmUtilities.getDbFields(Customer.class));

		Customer ada = new Customer();
		ada.setId(1L);
		ada.setName("Ada");
		Order order = new Order();
		// Each pair copies a source property into a target property: Customer.id goes to Order.id
		// and name goes to orderNo.
		LightweightOrmUtilities.transformObj(ada, order, new ObjectPair[] { new ObjectPair("id", "id"),
				new ObjectPair("name", "orderNo") });
		assertEquals(Long.valueOf(1), order.getId());
		assertEquals("Ada", order.getOrderNo());
	}
}

/*
 * Exercises the DAO executor against the container's databases. It covers raw queries returned as
 * maps, a ListMapper or beans; number narrowing and date formatting; row callbacks and max size;
 * paged queries on two dialects; updates that clear the cache region; field metadata; SQL scripts;
 * named queries; and the dialects' paging SQL and metadata readers. Services are fetched from the
 * shared container by name. The two static fields hold the connection manager and the default
 * connection meta that the JNDI and dialect tests open connections with.
 */
package evdalio.core.dao.impl.lightweight;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.persistence.Entity;

import org.apache.commons.beanutils.BeanUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.dao.DAOExecutor;
import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.dao.DBConnectionManager;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.dao.meta.JDBCQueryRSFieldMeta;
import evdalio.core.dao.meta.Pagination;
import evdalio.core.utilities.collection.ListMapper;
import example.Customer;

public class ExecutorTest extends DaoTestSupport {
	static final DBConnectionManager connectionManager = (DBConnectionManager) container.getService("connectionManager");
	static final DBConnectionMeta connectionMeta = (DBConnectionMeta) container.getService("connectionMeta");

	/**
	 * Clones the shared default meta before setting the JNDI name, so the name never leaks into
	 * the meta other tests use. The connection is closed in finally, and only its URL is returned,
	 * which tells which data source supplied the connection.
	 */
	private static String urlThroughJndi(String jndi) throws Exception {
		DBConnectionMeta meta = (DBConnectionMeta) BeanUtils.cloneBean(connectionMeta);
		meta.setJndi(jndi);
		Connection conn = connectionManager.getConnection(meta);
		try {
			return conn.getMetaData().getURL();
		} finally {
			conn.close();
		}
	}

	@Test
	public void connectionComesFromANamedJndiDataSourceElseFromThePool() throws Exception {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:jndi");
		new InitialContext().bind("evdalioBound", h2);
		assertTrue(urlThroughJndi("evdalioBound").startsWith("jdbc:h2:"));
		// Nothing is bound under this name yet, so the lookup fails and the connection comes from
		// the pool, whose URL is the MariaDB one.
		assertTrue(urlThroughJndi("evdalioLate").startsWith("jdbc:mariadb:"));
		// a name that failed once is not looked up again
		new InitialContext().bind("evdalioLate", h2);
		assertTrue(urlThroughJndi("evdalioLate").startsWith("jdbc:mariadb:"));
	}

	@Test
	public void rawQueryGivesMapsListMapperOrBeans() {
		customer(1, "Ada");
		customer(2, "Bob");
		JDBCQueryMeta meta = query("select id, name from EV_CUSTOMER order by id");
		// With no adapter or bean class, each row is a Map keyed by the lower-case column name,
		// and the bigint id is read as a Long.
		Map row = (Map) executor.executeQuery(meta).iterator().next();
		assertEquals(1L, row.get("id"));
		assertEquals("Ada", row.get("name"));
		// The array-map adapter turns the whole result into a ListMapper instead of a list of
		// maps.
		meta.setArrayMapAdapter(true);
		assertTrue(executor.executeQuery(meta) instanceof ListMapper);
		// With a bean class set, rows become Customer objects in query order, so index 1 is the
		// second customer, Bob.
		meta.setBeanClazz(Customer.class);
		assertEquals("Bob", ((List<Customer>) executor.executeQuery(meta)).get(1).getName());
		// a plain bean takes each column under its camel-case name
		persistenceManager.insert(order(1L, "A-1", customer(3, "Cy")));
		meta = query("select order_no from EV_ORDER");
		meta.setBeanClazz(OrderRow.class);
		assertEquals("A-1", ((OrderRow) executor.executeQuery(meta).iterator().next()).getOrderNo());
		// and so does an entity bean a column the dictionary lacks; a quoted literal keeps its case
		meta.setBeanClazz(OrderEntityRow.class);
		assertEquals("A-1", ((OrderRow) executor.executeQuery(meta).iterator().next()).getOrderNo());
		// One row matches id 1, so the literal comes back exactly once, bound through the trailing
		// argument.
		assertEquals(asList("Ada"), values("select 'Ada' from EV_CUSTOMER where id = ?", 1L));
		}

		@Entity
		public static class OrderEntityRow extends OrderRow {
		}

	/**
	 * A plain bean with one camel-case property, used to check that the order_no column fills
	 * orderNo.
	 */
	public static class OrderRow {
		private String orderNo;

		public String getOrderNo() {
			return orderNo;
		}

		public void setOrderNo(String orderNo) {
			this.orderNo = orderNo;
		}
	}

	@Test
	public void rawQueryNarrowsNumbersAndConvertsDatesAndText() {
		// The table is dropped and recreated so that the column types are fixed: decimals with
		// scale 2 and scale 0 at two precisions, a datetime, a date and a text column.
		executor.executeSqlScript("drop table if exists EV_VALUE;create table EV_VALUE (D2 decimal(10,2),"
				+ " D10 decimal(10,0), D5 decimal(5,0), TS datetime, DT date, NOTE text)");
		executor.executeUpdate(query("insert into EV_VALUE values (?, ?, ?, ?, ?, ?)", new BigDecimal("1.50"), 1234567890L,
				7, Timestamp.valueOf("2026-01-02 03:04:05"), java.sql.Date.valueOf("2026-01-02"), "a note"));
		// Grouping by every plain column lets sum(d5) sit beside them in a single row.
		JDBCQueryMeta meta = query("select d2, d10, d5, sum(d5), ts, dt, note from EV_VALUE group by d2, d10, d5, ts, dt, note");
		Map row = (Map) executor.executeQuery(meta).iterator().next();
		// Scale 2 stays BigDecimal, decimal(10,0) narrows to Long and decimal(5,0) to Integer,
		// while the aggregate is left as BigDecimal.
		assertEquals(new BigDecimal("1.50"), row.get("d2"));
		assertEquals(1234567890L, row.get("d10"));
		assertEquals(7, row.get("d5"));
		assertEquals(new BigDecimal("7"), row.get("sum(d5)"));
		assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), row.get("ts"));
		assertTrue(row.get("dt") instanceof Date);
		assertEquals("a note", row.get("note"));
		// With JSON on, the timestamp and the date come back as formatted strings rather than date
		// objects.
		meta.setJson(true);
		row = (Map) executor.executeQuery(meta).iterator().next();
		assertEquals("2026-01-02 03:04:05", row.get("ts"));
		assertEquals("2026-01-02", row.get("dt"));
		// A newline between select and from is accepted where a space would be.
		assertEquals(asList(new BigDecimal("1.50")), values("select d2\nfrom EV_VALUE"));
		// A date pattern overrides the default format, so the timestamp is written day first and
		// without its time.
		meta.setDatePattern("dd/MM/yyyy");
		assertEquals("02/01/2026", ((Map) executor.executeQuery(meta).iterator().next()).get("ts"));
	}

	@Test
	public void rawQueryStopsPastMaxSizeAndCallsBackEachRowThenTheWhole() {
		for (long id = 1; id <= 3; id++) {
			customer(id, "C" + id);
		}
		final List<Object> seen = new ArrayList<Object>();
		JDBCQueryMeta meta = query("select id from EV_CUSTOMER order by id");
		// The single callback records each row's id and then the size of the whole result, so the
		// list shows the order in which the calls arrive.
		meta.setCallbackList(Collections.<DAOQueryCallback> singletonList(new DAOQueryCallback() {
			public void handleRow(Object row) {
				seen.add(((Map) row).get("id"));
			}

			public void handleAfterLoadedAllData(Collection resultSet) {
				seen.add("all " + resultSet.size());
			}
		}));
		// A maxSize of 1 still returns two rows, because reading stops only once a row past the
		// limit has been kept; the final callback also sees those two.
		meta.setMaxSize(1);
		assertEquals(2, executor.executeQuery(meta).size());
		assertEquals(asList(1L, 2L, "all 2"), seen);
		LightweightDAOQueryFixture queryFixture = (LightweightDAOQueryFixture) container.getService("queryFixture");
		meta.setMaxSize(0);
		// With maxSize cleared, the fixture gets a connection, a fixed number of 1 and the mysql
		// dialect name, and it returns one row.
		assertEquals(1, queryFixture.executeQueryWithFixNumber(meta, connectionManager.getConnection(connectionMeta), 1,
				"mysql").size());
	}

	@Test
	public void paginationQueryOnMySqlDialectAndOnMsSqlDialect() {
		// The H2 executor is the one run under the MsSql dialect, and it is given its own
		// three-row table.
		DAOExecutor h2Executor = h2Customers();
		for (long id = 1; id <= 3; id++) {
			customer(id, "C" + id);
		}
		JDBCQueryMeta meta = query("select id, name from EV_CUSTOMER");
		// Three rows at page size 2 make two pages, and page 2 holds only the third row.
		meta.setPageNo(2);
		meta.setPageSize(2);
		// The same meta passes through both executors, so its SQL is put back at the end of each
		// pass.
		for (DAOExecutor pageExecutor : asList(executor, h2Executor)) {
			Pagination page = pageExecutor.executePaginationQuery(meta);
			assertEquals(3, page.getTotalCount());
			assertEquals(2, page.getTotalPage());
			assertEquals(2, page.getPageNo());
			assertEquals(3L, ((Map) page.getResultSet().iterator().next()).get("id"));
			assertEquals(1, page.getResultSet().size());
			// keywords in upper case, after a tab
			meta.setSql("SELECT id, name\tFROM EV_CUSTOMER");
			assertEquals(3, pageExecutor.executePaginationQuery(meta).getTotalCount());
			meta.setSql("select id, name from EV_CUSTOMER");
			}
	}

	@Test
	public void executeUpdateClearsTheTablesCacheRegion() {
		Customer ada = customer(1, "Ada");
		// find puts the customer into its cache region, which the update must then empty.
		queryManager.find(ada);
		executor.executeUpdate(query("update EV_CUSTOMER set name = ? where id = ?", "Ann", 1L));
		// The entry is gone because an update through the executor clears the region of the table
		// it writes.
		assertNull(cache.get(ada, REGION));
		assertEquals(asList("Ann"), values("select name from EV_CUSTOMER"));
	}

	@Test
	public void fetchFieldsDescribesTheColumnsWithoutReadingRows() {
		customer(1, "Ada");
		JDBCQueryMeta meta = query("select id, name from EV_CUSTOMER where id = ?", 1L);
		// The field list comes without reading rows: name, Java class name and database type name
		// per column.
		List<JDBCQueryRSFieldMeta> fields = executor.fetchFields(meta);
		assertEquals("id", fields.get(0).getName());
		assertEquals("java.lang.Long", fields.get(0).getType());
		assertEquals("VARCHAR", fields.get(1).getDbType());
		// the MsSql dialect's page SQL on H2, through either form, with its helper columns left out
		DAOExecutor h2Executor = h2Customers();
		DBConnectionMeta h2 = (DBConnectionMeta) container.getService("h2ConnectionMeta");
		// Two fields match the id and name select list.
		assertEquals(2, executor.fetchFields(meta, h2).size());
		assertEquals(2, h2Executor.fetchFields(meta).size());
	}

	/** The SQL Server stand-in's executor, its EV_CUSTOMER made anew with three rows. */
	private static DAOExecutor h2Customers() {
		DAOExecutor h2Executor = (DAOExecutor) container.getService("h2Executor");
		// Dropping first means each caller starts from exactly three rows, whatever an earlier
		// test left.
		h2Executor.executeSqlScript("drop table if exists EV_CUSTOMER;"
				+ "create table EV_CUSTOMER (ID bigint primary key, NAME varchar(50));"
				+ "insert into EV_CUSTOMER values (1, 'A'), (2, 'B'), (3, 'C')");
		return h2Executor;
	}

	@Test
	public void sqlScriptLogsAFailingStatementAndRunsTheRest() {
		// The middle statement names a table that does not exist; the rows before and after it are
		// both present afterwards.
		executor.executeSqlScript("insert into EV_CUSTOMER values (1, 'A', 0);insert into EV_NOWHERE values (1);"
				+ "insert into EV_CUSTOMER values (2, 'B', 0)");
		assertEquals(asList(1L, 2L), values("select id from EV_CUSTOMER order by id"));
		// A script of a single statement, with no separator, still runs.
		executor.executeSqlScript("update EV_CUSTOMER set name = 'Ann' where id = 1");
		assertEquals(asList("Ann"), values("select name from EV_CUSTOMER where id = ?", 1L));
	}

	@Test
	public void namedQueryBindsByNameAndDropsOptionalNulls() {
		customer(1, "Ada");
		customer(2, "Bob");
		// The named query is a JDBCQueryMeta service; its parameter is bound from the map under
		// the key name, and rows come back as Customer.
		Collection found = executor.executeQuery("customersByName", Collections.singletonMap("name", "Bob"));
		assertEquals(Long.valueOf(2), ((Customer) found.iterator().next()).getId());
		// The registered meta keeps null parameters after the call, so binding leaves nothing
		// behind for the next caller.
		assertNull(((JDBCQueryMeta) container.getService("customersByName")).getParameters());
	}

	@Test
	public void dialectsWritePagingSqlAndReadMetadataRows() throws SQLException {
		DAODialectInterpreter mysql = (DAODialectInterpreter) container.getService("mysqlDialect");
		DAODialectInterpreter mssql = (DAODialectInterpreter) container.getService("mssqlDialect");
		// The MySQL count SQL replaces the select list with count(1) and keeps the from and where
		// clauses.
		assertEquals("select count(1)  from t where x=1", mysql.getTotalCountSql("select a, b from t where x=1"));
		// MsSql wraps a distinct query whole as a subquery, so the count is taken after distinct
		// is applied.
		assertEquals("select count(*) from ( select distinct a from t ) a", mssql.getTotalCountSql("select distinct a from t"));
		// Page 3 of size 10 skips (3-1)*10 = 20 rows: MySQL uses limit 20,10, while MsSql numbers
		// the rows and keeps 21 through 30.
		assertEquals("(select a from t) limit 20,10", mysql.getPaginationSql("select a from t", 3, 10));
		assertEquals("select * from (select *, ROW_NUMBER() over (order by b._pg_id) as rn from (select 1 as _pg_id,"
				+ " a from t) as b) as a where a.rn between 21 and 30", mssql.getPaginationSql("select a from t", 3, 10));

		Connection conn = connectionManager.getConnection(connectionMeta);
		try {
			DatabaseMetaData metaData = conn.getMetaData();
			for (DAODialectInterpreter dialect : asList(mysql, mssql)) {
				// A fresh metadata result set is taken for each dialect, since reading one
				// advances its cursor.
				ResultSet rows = metaData.getColumns(conn.getCatalog(), null, "EV_CUSTOMER", "NAME");
				rows.next();
				Map column = new HashMap();
				dialect.interpreterColumnInfo(column, rows);
				// Both dialects lower-case the column name and type and read nullable as a
				// Boolean; the key and index readers keep upper-case names.
				assertEquals("name", column.get("column_name"));
				assertEquals("varchar", column.get("column_type"));
				assertEquals(false, column.get("nullable"));
				rows = metaData.getPrimaryKeys(conn.getCatalog(), null, "EV_CUSTOMER");
				rows.next();
				Map key = new HashMap();
				dialect.interpreterPrimaryKeyInfo(key, rows);
				assertEquals("ID", key.get("column_name"));
				rows = metaData.getIndexInfo(conn.getCatalog(), null, "EV_CUSTOMER", true, false);
				rows.next();
				Map index = new HashMap();
				dialect.interpreterIndexInfo(index, rows);
				assertEquals("PRIMARY", index.get("index_name"));
			}
		} finally {
			conn.close();
		}
	}
}

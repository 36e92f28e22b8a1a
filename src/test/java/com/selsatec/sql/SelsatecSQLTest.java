/*
 * Fills a srv_user table over plain JDBC, then checks SelsatecSQL's cache of one DAO per source
 * name. It covers concurrent first lookups, rows read with loosely spelled column names, replacing
 * the cached DAO through PutDao, and null for names that give no DAO. Dropping and recreating the
 * table in @BeforeClass makes every run start from the same two rows.
 */
package com.selsatec.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs MariaDB on localhost with database and user "selsatec" (.ci/run creates them).
 */
public class SelsatecSQLTest {

	@BeforeClass
	public static void createTable() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/selsatec", "selsatec", "selsatec")) {
			c.createStatement().execute("DROP TABLE IF EXISTS srv_user");
			// utf8mb4 lets the non-ASCII names come back byte for byte, which the exact
			// assertEquals calls rely on.
			c.createStatement().execute("CREATE TABLE srv_user (su_id INT PRIMARY KEY, su_real_name VARCHAR(40)) DEFAULT CHARSET=utf8mb4");
			PreparedStatement insert = c.prepareStatement("INSERT INTO srv_user VALUES (?, ?)");
			String[] names = { "张三", "李四" };
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.executeUpdate();
			}
		}
	}

	@Test
	public void queriesAConfiguredSource() throws Exception {
		// first calls on several threads share one DAO
		final Set<SelsatecDaoSupport> daos = Collections.synchronizedSet(new HashSet<SelsatecDaoSupport>());
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++)
			(threads[i] = new Thread(() -> daos.add(SelsatecSQL.GetDao("qxton")))).start();
		for (Thread thread : threads)
			thread.join();
		assertEquals(1, daos.size());
		SelsatecDaoSupport dao = SelsatecSQL.GetDao("qxton");
		assertSame(daos.iterator().next(), dao);
		List<Map> rows = dao.executeQuery("select * from srv_user order by su_id");
		assertEquals(2, rows.size());
		// Each row's name is read with a different spelling of su_real_name, mixed case and camel
		// case. This shows that the maps the query returns match keys loosely.
		assertEquals("张三", rows.get(0).get("su_rEal_name"));
		assertEquals("李四", rows.get(1).get("SuRealName"));

		// This DAO is built with a null source and is never queried; it only checks that PutDao
		// replaces what GetDao returns from then on.
		SelsatecDaoSupport mine = new SelsatecDaoSupport(null);
		SelsatecSQL.PutDao("qxton", mine);
		assertSame(mine, SelsatecSQL.GetDao("qxton"));
	}

	@Test
	public void aSourceMissingAKeyIsNull() {
		// Both names are expected to give null rather than throw.
		assertNull(SelsatecSQL.GetDao("broken"));
		assertNull(SelsatecSQL.GetDao("nothing"));
	}
}

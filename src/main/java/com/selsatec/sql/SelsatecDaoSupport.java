/*
 * Runs one SQL query on a connection borrowed from the data source and copies every row into a map
 * before the connection is given back.
 */
package com.selsatec.sql;

import com.selsatec.web.util.SelsatecLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * SQL access over one data source. Rows come back as SqlMap, so column names are looked up
 * loosely.
 */
public class SelsatecDaoSupport {
	DataSource dataSource;

	public SelsatecDaoSupport(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<Map> executeQuery(String sql) throws Exception {
		SelsatecLogger.sql(sql);
		List<Map> list = new ArrayList<Map>();
		// Result set, statement and connection close in reverse order when the block ends, even on
		// error, so the rows must be copied inside it.
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map row = new SqlMap();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Columns are 1-based and keyed by label, so an alias in the SQL becomes the
					// key.
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				list.add(row);
			}
		}
		return list;
	}
}

/*
 * Configures a dbcp pool from seven arguments, turning the second-based limits into milliseconds;
 * a null Integer argument fails on unboxing.
 */
package com.selsatec.sql.datasource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Pooled data source (commons-dbcp); timeout and idle are in seconds.
 */
public class SelsatecDataSource extends BasicDataSource {

	public SelsatecDataSource(String url, String driver, String username, String password, Integer maxs, Integer timeout, Integer idle) {
		setUrl(url);
		setDriverClassName(driver);
		setUsername(username);
		setPassword(password);
		setMaxActive(maxs);
		// Multiplying by 1000L works in long, so 30 becomes 30000 ms without int overflow.
		setMaxWait(timeout * 1000L);
		setMinEvictableIdleTimeMillis(idle * 1000L);
		setTimeBetweenEvictionRunsMillis(idle * 1000L);
	}
}

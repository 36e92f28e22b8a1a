/*
 * Holds a SQL string paired with a class, both set and read through plain accessors.
 */
package com.selsatec.sql;

public class Sqler {
	private String sql;
	private Class convert;
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public Class getConvert() {
		return convert;
	}
	public void setConvert(Class convert) {
		this.convert = convert;
	}
}

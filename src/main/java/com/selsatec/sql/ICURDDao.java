/*
 * Generic data-access contract for one entity type, with queries, writes and counts driven either
 * by an entity or by a map of conditions.
 */
package com.selsatec.sql;

import java.util.List;
import java.util.Map;

public interface ICURDDao<T> {
	Class<T> getTClass();
	List<T> queryForList(Map where, int skip, int limit);
	T queryForObject(Map where);
	T insert(T entity);
	void save(T entity);
	void update(T entity);
	void update(Map where, Map values);
	void delete(Map where);
	Boolean delete(T entity);
	Long queryCount(Map where);
}

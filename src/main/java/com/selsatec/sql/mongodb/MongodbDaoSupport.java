/*
 * Implements generic MongoDB create, read, update and delete operations for an entity type T whose
 * subclass supplies the entity class and an index map. Every operation first resolves its
 * collection through getCollection, which names it after the entity's simple class name plus an
 * optional "suffix" value and brings its indexes in line with getTIndex once per name. Query maps
 * become a Mongo filter in params(), using name suffixes (Start/End, Min/Max, Not) on the entity's
 * declared fields, and a sort in order(). Entities are turned into maps through a JSON round-trip
 * with the $ helper, and documents are turned back with $.toObject. Keys come from the field
 * annotated @primary.
 */
package com.selsatec.sql.mongodb;

import com.selsatec.lang.like;
import com.selsatec.lang.primary;
import com.selsatec.sql.ICURDDao;
import com.selsatec.web.helper.$;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.support.DaoSupport;

public abstract class MongodbDaoSupport<T> extends DaoSupport implements
		ICURDDao<T> {

	/**
	 * Must be set before any operation, since every collection lookup goes through it.
	 */
	MongodbDataSource dataSource;

	public MongodbDaoSupport() {

	}

	public MongodbDaoSupport(MongodbDataSource datasource) {
		dataSource = datasource;
	}

	public abstract Class<T> getTClass();

	/**
	 * Keys are field names: a positive value gives an ascending index and any other value a
	 * descending one, and an absolute value of 2 makes the index unique, so {"age": -2} yields a
	 * unique descending index named "AGE".
	 */
	public abstract Map<String, Integer> getTIndex();

	public String getTName() {
		return getTClass().getSimpleName();
	}

	/**
	 * Spring's DaoSupport calls this from afterPropertiesSet, so the connection is opened when the
	 * bean is initialised.
	 */
	@Override
	protected void checkDaoConfig() throws IllegalArgumentException {
		dataSource.getMongo();
	}

	public MongodbDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(MongodbDataSource datasource) {
		this.dataSource = datasource;
	}

	/**
	 * Static, so it is shared by every DAO in the class loader and holds each collection name
	 * whose indexes were already synced.
	 */
	public static Set<String> checkIndexed = Collections.synchronizedSet(new HashSet<String>());

	private DBCollection getCollection(Map params) {
		String suffix = (String) params.get("suffix");
		String tableName = getTName() + $.or(suffix, "");
		DBCollection collection = dataSource.getCollection(tableName);

		if (!checkIndexed.contains(tableName)) {
			Set<String> exists = new HashSet<String>();
			for (DBObject dbObject : collection.getIndexInfo()) {
				String name = (String) dbObject.get("name");
				exists.add(name);
			}
			Boolean bModify = false;
			Map<String, Integer> indexes = this.getTIndex();
			for (Map.Entry<String, Integer> entry : indexes.entrySet()) {
				// Indexes are named after their upper-cased key, and an existing index counts as
				// present only when its name matches.
				String name = entry.getKey().toUpperCase();
				if (!exists.contains(name)) {
					collection.createIndex(
							new BasicDBObject(entry.getKey(), entry.getValue()
									.intValue() > 0 ? 1 : -1),
							name,
							Math.abs(entry.getValue().intValue()) == 2);
					bModify = true;
				}
				// Removing each wanted name leaves in exists only the indexes that the map no
				// longer lists.
				exists.remove(name);
			}
			for (String name : exists) {
				// Names starting with "_" are kept, which keeps MongoDB's default "_id_" index.
				if (!name.startsWith("_")) {
					collection.dropIndex(name);
					bModify = true;
				}
			}
			if (bModify) {
				$.trace(tableName + " modify index", indexes);
			}
			// The name is recorded only after syncing finishes, so an exception thrown above
			// causes the sync to be retried on the next call.
			checkIndexed.add(tableName);
			return collection;
		} else {
			return collection;
		}
	}

	public static MongodbDaoSupport getDao(String dataSourceNameOfProperties) {
		return null;
	}

	private Object setNewPrimary(T o) {
		Field primary = this.getPrimaryKey();
		if (primary == null) {
			return null;
		}
		// Only types whose direct superclass is Number, such as Long or Integer, match here, while
		// primitive fields have no superclass and reach the exception below.
		if (primary.getType().getSuperclass() == Number.class) {
			DBCollection collection = this.dataSource
					.getCollection("LZPrimary");
			BasicDBObject searchQuery = new BasicDBObject("name", getTName());
			BasicDBObject updateQuery = new BasicDBObject(
					"$inc",
					new BasicDBObject("id", 1));

			// The arguments select returnNew and upsert, so the first call creates {name, id: 1}
			// and returns it, after which lid becomes 2, and the next call yields 3.
			DBObject doc = collection.findAndModify(searchQuery, null, null,
					false, updateQuery, true, true);

			Long lid = $.parseLong(doc == null ? "0" : doc.get("id")) ;
			lid+=1;
			Object id = $.parse(lid, primary.getType());
			try {
				primary.set(o, id);
				return id;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (primary.getType() == String.class) {
			String id = $.uuid();
			try {
				primary.set(o, id);
				return id;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("无法识别的主键类型 - " + this.getTName());
		}
	}

	private Object getPrimary(T o) {
		Field primary = this.getPrimaryKey();
		if (primary == null) {
			return null;
		}
		try {
			return primary.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Field getPrimaryKey() {
		for (Field field : this.getTClass().getDeclaredFields()) {
			if (field.getAnnotation(primary.class) != null) {
				field.setAccessible(true);
				return field;
			}
		}
		return null;
	}

	@Override
	public Long queryCount(Map params) {
		DBCollection collection = this.getCollection(params);
		return collection.count(this.params(params));
	}

	/**
	 * Each comma-separated item has the form "symbol:operator", which the static block splits on
	 * ":" to map, for example, ">=" to "$gte".
	 */
	final static String strOperators = "<:$lt,<=:$lte,>:$gt,>=:$gte,!=:$ne,in:$in,not:$not,like:$regex,=:$eq";
	final static Map<String, String> opts = new HashMap<String, String>();
	static {
		for (String item : strOperators.split(",")) {
			opts.put(item.split("\\:")[0], item.split("\\:")[1]);
		}
	}

	/**
	 * Only declared field names are checked, so keys such as "suffix", "asc", "desc" and "confirm"
	 * never reach the filter, and for each field the first branch that matches, in the order
	 * range, bounds, value, Not, wins.
	 */
	private BasicDBObject params(Map params) {
		BasicDBObject paramsObject = new BasicDBObject();
		for (Field field : this.getTClass().getDeclaredFields()) {
			field.setAccessible(true);
			String name = field.getName();
			// operators are written into pObject, which is the nested $not object when "Not" is set
			BasicDBObject pObject = paramsObject;
			if (params.get(name + "Start") != null
					|| params.get(name + "End") != null) {
				// A Not value that is an empty string counts as absent, while any other value
				// nests the conditions, so {ageMin: 18, ageNot: "1"} gives {age: {$not: {$gte:
				// 18}}}.
				if (params.get(name + "Not") != null) {
					if ($.empty(params.get(name + "Not").toString())) {
						paramsObject.put(name, pObject = new BasicDBObject());
					} else {
						BasicDBObject opt = new BasicDBObject();
						paramsObject.put(name, new BasicDBObject($.add(
								opts.get("not"), opt)));
						pObject = opt;
					}
				} else {
					paramsObject.put(name, pObject = new BasicDBObject());
				}
				// Start and End values are cast to Date and stored as epoch milliseconds, so
				// birthStart=1000 ms and birthEnd=5000 ms give {birth: {$lte: 5000, $gte: 1000}}.
				if (params.get(name + "End") != null) {
					pObject.put(
							opts.get("<="),
							((Date) params.get(name + "End")).getTime());
				}
				if (params.get(name + "Start") != null) {
					pObject.put(
							opts.get(">="),
							((Date) params.get(name + "Start")).getTime());
				}

			} else if (params.get(name + "Max") != null
					|| params.get(name + "Min") != null) {
				if (params.get(name + "Not") != null) {
					if ($.empty(params.get(name + "Not").toString())) {
						paramsObject.put(name, pObject = new BasicDBObject());
					} else {
						BasicDBObject opt = new BasicDBObject();
						paramsObject.put(name, new BasicDBObject($.add(
								opts.get("not"), opt)));
						pObject = opt;
					}
				} else {
					paramsObject.put(name, pObject = new BasicDBObject());
				}
				if (params.get(name + "Max") != null) {
					pObject.put(opts.get("<="),
							params.get(name + "Max"));
				}

				if (params.get(name + "Min") != null) {
					pObject.put(opts.get(">="),
							params.get(name + "Min"));
				}

			} else if (params.get(name) != null) {
				Boolean bLike = field.getAnnotation(like.class) != null;
				if (params.get(name + "Not") != null) {
					if ($.empty(params.get(name + "Not").toString())) {
						paramsObject.put(name, pObject = new BasicDBObject());
					} else {
						BasicDBObject opt = new BasicDBObject();
						paramsObject.put(name, new BasicDBObject($.add(
								opts.get("not"), opt)));
						pObject = opt;
					}
				} else {
					paramsObject.put(name, pObject = new BasicDBObject());
				}
				// For @like fields, "%" is stripped and regex metacharacters are escaped, so
				// "%a+b.c%" becomes the substring pattern "a\+b\.c". This replaces whatever was put for
				// the field just above.
				if (bLike) {
					String strValue = params.get(name).toString();
					strValue = strValue.replace("%", "").replaceAll(
							"([\\\\\\^\\$\\.\\|\\*\\+\\?\\{\\}\\(\\)\\[\\]])",
							"\\\\$1");
					Pattern $regex = Pattern.compile(strValue);
					// MongoDB accepts a regex directly under $not, which negates the substring
					// match.
					if (params.get(name + "Not") != null
							&& !$.empty(params.get(name + "Not").toString())) {
						paramsObject.put(name, new BasicDBObject(
								opts.get("not"), $regex));
					} else {
						paramsObject.put(name, $regex);
					}

				} else {
					// Plain fields match by equality, as in {name: {$eq: value}}.
					pObject.put(opts.get("="),
							params.get(name));
				}

			} else if (params.get(name + "Not") != null) {
				if (params.get(name + "Not") != null) {
					if ($.empty(params.get(name + "Not").toString())) {
						paramsObject.put(name, pObject = new BasicDBObject());
					} else {
						BasicDBObject opt = new BasicDBObject();
						paramsObject.put(name, new BasicDBObject($.add(
								opts.get("not"), opt)));
						pObject = opt;
					}
				} else {
					paramsObject.put(name, pObject = new BasicDBObject());
				}
				// Comparing with $eq null matches documents where the field is null or missing,
				// and a non-empty Not turns this into "field has a value".
				pObject.put(opts.get("="), null);
			}
		}
		return paramsObject;
	}

	/**
	 * Only one descending field and one ascending field are supported, and the descending key is
	 * inserted first, so it takes precedence in the sort; with neither present the sort is empty.
	 */
	private DBObject order(Map params) {
		BasicDBObject orderByObject = new BasicDBObject();
		String strDesc = (String) params.get("desc");
		String strAsc = (String) params.get("asc");
		if (!$.empty(strDesc)) {
			orderByObject.put(strDesc, -1);
		}
		if (!$.empty(strAsc)) {
			orderByObject.put(strAsc, 1);
		}
		return orderByObject;
	}

	@Override
	public List<T> queryForList(Map params, int firstResult, int maxResults) {
		DBCollection collection = this.getCollection(params);
		DBCursor cursor = collection.find(this.params(params))
				.sort(this.order(params)).skip(firstResult).limit(maxResults);
		List<T> list = new ArrayList<T>();
		for (; cursor.hasNext();) {
			// Each document's map is converted back into T, so document keys without a matching
			// field depend on how $.toObject handles them.
			list.add($.toObject(cursor.next().toMap(), this.getTClass()));
		}
		return list;
	}

	@Override
	public T queryForObject(Map params) {
		DBCollection collection = this.getCollection(params);
		DBCursor cursor = collection.find(this.params(params)).sort(
				this.order(params));
		try {
			if (cursor.hasNext()) {
				return $.toObject(cursor.next().toMap(), this.getTClass());
			} else {
				return null;
			}
		} finally {
			// Closing in finally releases the cursor whether or not a document was found.
			cursor.close();
		}
	}

	@Override
	public T insert(T entity) {
		// The key is assigned before serialising, so the inserted document contains it, and the
		// entity's map also serves as params, so a "suffix" property on the entity picks the
		// collection.
		setNewPrimary(entity);
		Map params = $.eval($.json(entity));
		DBCollection collection = this.getCollection(params);
		collection.insert(new BasicDBObject(params));
		return entity;
	}

	@Override
	public void save(T entity) {
		// Replaces the whole matched document with every declared field, nulls included, and no
		// upsert is requested, so nothing is written when the key matches no document.
		Map params = $.eval($.json(entity));
		DBCollection collection = this.getCollection(params);
		collection
				.update(new BasicDBObject($.add(this.getPrimaryKey().getName(),
						this.getPrimary(entity))),
						this.getSet(params, false));
	}

	@Override
	public void update(T entity) {
		// Only non-null fields go into $set, so null properties leave the stored values unchanged.
		Map params = $.eval($.json(entity));
		DBCollection collection = this.getCollection(params);
		collection
				.update(new BasicDBObject($.add(this.getPrimaryKey().getName(),
						this.getPrimary(entity))),
						new BasicDBObject($.add("$set",
								getSet($.eval($.json(entity)), true))));
	}

	/**
	 * When notnull is true, null or absent fields are skipped, and when it is false every declared
	 * field is written, with null for absent ones.
	 */
	private DBObject getSet(Map params, Boolean notnull) {
		BasicDBObject setObject = new BasicDBObject();
		for (Field field : this.getTClass().getDeclaredFields()) {
			field.setAccessible(true);
			String name = field.getName();
			if (params.get(name) != null || !notnull) {
				setObject.put(name, params.get(name));
			}
		}
		return setObject;
	}

	@Override
	public void update(Map params, Map values) {
		// Refuses a filter that would match the whole collection, and the call below uses upsert
		// false and multi true, so it changes every matching document.
		if (this.params(params).isEmpty()) {
			throw new RuntimeException("条件为空，不能更新数据");
		}
		DBObject sets = this.getSet(values, true);
		if (sets.toMap().isEmpty()) {
			throw new RuntimeException("Set为空，不能更新数据");
		}
		DBCollection collection = this.getCollection(params);
		collection.update(
				this.params(params),
				new BasicDBObject($.add("$set", sets)), false, true);
	}

	/**
	 * The condition is built from the entity's non-null fields, so it removes every document equal
	 * on those fields; @like fields are matched whole here too.
	 */
	@Override
	public Boolean delete(T entity) {
		Map params = $.eval($.json(entity));
		BasicDBObject deleteObject = this.params(params);
		for (Field field : this.getTClass().getDeclaredFields())
			if (field.getAnnotation(like.class) != null && params.get(field.getName()) != null)
				deleteObject.put(field.getName(), params.get(field.getName()));
		// An entity whose fields are all null would otherwise remove every document.
		if (deleteObject.isEmpty()) {
			throw new RuntimeException("条件为空，不能删除数据");
		}
		DBCollection collection = this.getCollection(params);
		collection.remove(deleteObject);
		return true;
	}

	@Override
	public void delete(Map params) {
		// An empty filter is allowed only when "confirm" equals "all", in which case remove({})
		// clears the collection, and a missing confirm concatenates to "null" and is rejected.
		if (this.params(params).isEmpty() && (!(params.get("confirm") + "").equals("all"))) {
			throw new RuntimeException("条件为空，不能删除数据");
		}
		DBCollection collection = this.getCollection(params);
		collection.remove(this.params(params));

	}
}

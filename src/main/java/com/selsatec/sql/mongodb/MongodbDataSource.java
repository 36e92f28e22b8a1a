/*
 * Wraps one MongoDB URI: getMongo creates the client lazily and parses the database name from the
 * URI, which getDb and getCollection then use. getDao builds a DAO on the fly for any class, and a
 * static registry caches one instance per configuration name, read from "<name>.address".
 */
package com.selsatec.sql.mongodb;

import com.selsatec.web.helper.$;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MongodbDataSource {
	
	String address;

	String database;

	MongoClient mongo;

	public MongodbDataSource() {
	}

	public MongodbDataSource(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Mongo getMongo() {
		if (mongo != null) {
			return mongo;
		}
		while (mongo == null) {
			try {
				MongoClientURI connectionString = new MongoClientURI(
						this.getAddress());

				Matcher matcher = Pattern.compile("mongodb://[^/]+/([^\\?]+)")
						.matcher(address);
				matcher.find();
				this.database = matcher.group(1);
				mongo = new MongoClient(connectionString);
				return mongo;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return mongo;
	}

	public DB getDb() {
		return this.getMongo().getDB(this.getDatabase());
	}

	public DBCollection getCollection(String collection) {
		return this.getDb().getCollection(collection);
	}

	public <T> MongodbDaoSupport<T> getDao(final Class<T> modelClass) {
		// The index map is empty, so on first use getCollection drops every index whose name does
		// not start with "_".
		return new MongodbDaoSupport<T>(this) {
			@Override
			public Class getTClass() {
				return modelClass;
			}

			@Override
			public Map getTIndex() {
				return new HashMap();
			}
		};
	}

	public static void close() {

	}

	static Map<String, MongodbDataSource> dataSources = new HashMap<String, MongodbDataSource>();

	public static MongodbDataSource getMongodbDataSource(String name) {
		MongodbDataSource mongodbDataSource;
		if ((mongodbDataSource = dataSources.get(name)) != null) {
			return mongodbDataSource;
		} else {
			if ($.empty($.config(name + ".address"))) {
				throw new RuntimeException("无法在config.properties文件中找到" + name
						+ ".address");
			}
			mongodbDataSource = new MongodbDataSource(
					$.config(name + ".address"));
			// Connecting before caching means an address that fails to parse or connect is never
			// stored, and the next call tries again.
			mongodbDataSource.getMongo();
			dataSources.put(name, mongodbDataSource);
			return mongodbDataSource;
		}
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

}

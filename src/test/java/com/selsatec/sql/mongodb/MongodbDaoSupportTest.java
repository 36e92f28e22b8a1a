/*
 * Starts an in-memory mongo-java-server before the tests and shuts it down after them, then drives
 * MongodbDaoSupport through the MongodbDataSource named "mongo". Car has a Long @primary id and a
 * @like name, and Tag has a String @primary id, so inserts show both kinds of generated id. Query
 * conditions are plain maps built by where(), with keys that add suffixes such as Min, Max, Not,
 * Start and End to field names, plus asc, desc, confirm and suffix; the assertions pin down what
 * each one selects.
 */
package com.selsatec.sql.mongodb;

import static org.junit.Assert.*;

import com.selsatec.lang.like;
import com.selsatec.lang.primary;
import com.selsatec.web.helper.$;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Against mongo-java-server, the MongoDB stand-in, started here on the port of "mongo.address".
 */
public class MongodbDaoSupportTest {
	static MongoServer server;
	static MongodbDataSource dataSource;

	public static class Car {
		@primary
		Long id;
		@like
		String name;
		Integer seats;
		Date made;

		public Car() {
		}

		Car(String name, Integer seats, long made) {
			this.name = name;
			this.seats = seats;
			this.made = new Date(made);
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public Integer getSeats() {
			return seats;
		}

		public Date getMade() {
			return made;
		}
	}

	public static class Tag {
		@primary
		String id;
		String text;

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}
	}

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 27217);
		dataSource = MongodbDataSource.getMongodbDataSource("mongo");
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	/**
	 * Pairs alternate key, value, for example where("seatsMin", 3, "asc", "seats"). With no
	 * arguments it returns an empty map, which queryCount treats as no condition. An odd argument
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map where(Object... pairs) {
		Map map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * Joining the names in list order lets one string check both which cars came back and in what
	 * order, for example "B2A1".
	 */
	private static String names(List<Car> cars) {
		String names = "";
		for (Car car : cars)
			names += car.name;
		return names;
	}

	@Test
	public void insertsAndQueries() {
		MongodbDaoSupport<Car> dao = dataSource.getDao(Car.class);
		assertSame(dataSource, MongodbDataSource.getMongodbDataSource("mongo"));
		// insert returns the same entity with its id set, and the ids are expected to run on
		// consecutively.
		assertEquals(Long.valueOf(2), dao.insert(new Car("A1", 2, 1000)).id);
		assertEquals(Long.valueOf(3), dao.insert(new Car("B2", 5, 2000)).id);
		dao.insert(new Car("C3", 7, 3000));
		assertEquals(Long.valueOf(3), dao.queryCount(where()));
		// mongo-java-server cannot kill a cursor, so no query leaves results behind its limit
		assertEquals("B2A1", names(dao.queryForList(where("desc", "seats"), 1, 5)));
		// The third argument counts from the second, which is a skip: descending by seats gives
		// C3(7), B2(5), A1(2), so (1, 5) gives B2A1, while ascending with (0, 1) gives only A1.
		assertEquals("A1", names(dao.queryForList(where("asc", "seats"), 0, 1)));
		// seatsMin 3 keeps seats >= 3 (B2, C3). Adding seatsNot "not" negates the seats condition
		// and leaves A1. seatsMax 6 then caps the range to B2 alone.
		assertEquals("B2C3", names(dao.queryForList(where("seatsMin", 3, "asc", "seats"), 0, 10)));
		assertEquals("A1", names(dao.queryForList(where("seatsMin", 3, "seatsNot", "not"), 0, 10)));
		assertEquals("B2", names(dao.queryForList(where("seatsMin", 3, "seatsMax", 6), 0, 10)));
		// madeStart and madeEnd bound the Date field: 1500 to 2500 keeps only B2, made at 2000.
		assertEquals("B2", names(dao.queryForList(where("madeStart", new Date(1500), "madeEnd", new Date(2500)), 0, 10)));
		assertEquals("B2", dao.queryForObject(where("name", "%2%")).name);
		// nameNot "not" negates the like on name: "2" alone would match B2, so the negated form
		// returns A1 and C3.
		assertEquals("A1C3", names(dao.queryForList(where("name", "2", "nameNot", "not", "asc", "seats"), 0, 10)));
		assertEquals(Integer.valueOf(7), dao.queryForObject(where("seats", 7)).seats);
		assertEquals(new Date(3000), dao.queryForObject(where("seats", 7)).made);
		// queryForObject gives null when nothing matches.
		assertNull(dao.queryForObject(where("seats", 9)));

		Tag tag = new Tag();
		tag.text = "t";
		assertEquals(36, dataSource.getDao(Tag.class).insert(tag).id.length());
		assertEquals("t", dataSource.getDao(Tag.class).queryForObject(where("id", tag.id)).text);
	}

	@Test
	public void updatesAndDeletes() {
		MongodbDaoSupport<Car> dao = dataSource.getDao(Car.class);
		// confirm "all" is the condition that empties the collection; an empty map is refused, as
		// the loop below shows.
		dao.delete(where("confirm", "all"));
		Car car = dao.insert(new Car("D4", 4, 4000));
		Car change = new Car();
		change.id = car.id;
		change.seats = 6;
		// update(entity) leaves fields that are null on the passed object untouched, so the name
		// stays D4. save(entity) writes the whole object, so its null name replaces D4.
		dao.update(change);
		Car read = dao.queryForObject(where("id", car.id));
		assertEquals("D4", read.name);
		assertEquals(Integer.valueOf(6), read.seats);
		dao.save(change);
		read = dao.queryForObject(where("id", car.id));
		assertNull(read.name);
		assertEquals(Integer.valueOf(6), read.seats);

		dao.insert(new Car("E5", 6, 5000));
		// This form sets the second map's values on every match: D4, now at 6 seats, and E5 both
		// become "same".
		dao.update(where("seats", 6), where("name", "same"));
		assertEquals(2, dao.queryForList(where("name", "same"), 0, 10).size());
		// where("other", 1) counts as empty as well, because no key names a Car field, so neither
		// update nor delete runs against the whole collection.
		for (Map empty : new Map[] { where(), where("other", 1) }) {
			try {
				dao.update(empty, where("name", "x"));
				fail("an empty condition is refused");
			} catch (RuntimeException expected) {
			}
			try {
				dao.delete(empty);
				fail("an empty condition is refused");
			} catch (RuntimeException expected) {
			}
		}
		// delete(entity) matches on the entity's non-null fields, here id and seats 6, and reports
		// true. That leaves only E5.
		assertTrue(dao.delete(change));
		assertEquals(Long.valueOf(1), dao.queryCount(where()));
		dao.delete(where("confirm", "all"));
		assertEquals(Long.valueOf(0), dao.queryCount(where()));

		// a like value is matched literally, and deleting an entity matches it whole
		dao.insert(new Car("F.6", 1, 6000));
		dao.insert(new Car("Fx6", 1, 7000));
		// "F.6" is taken literally, not as a pattern, so Fx6 is not returned. Deleting a Car with
		// name "F" removes neither car, because the name must match whole.
		assertEquals("F.6", names(dao.queryForList(where("name", "F.6"), 0, 10)));
		Car f = new Car();
		f.name = "F";
		dao.delete(f);
		assertEquals(Long.valueOf(2), dao.queryCount(where()));
	}

	@Test
	public void syncsIndexes() {
		// mongo-java-server refuses the driver's deleteIndexes command, so dropping is not tried here
		MongodbDaoSupport<Car> dao = new MongodbDaoSupport<Car>(dataSource) {
			public Class<Car> getTClass() {
				return Car.class;
			}

			public Map<String, Integer> getTIndex() {
				Map<String, Integer> indexes = new HashMap<String, Integer>();
				indexes.put("name", 1);
				indexes.put("seats", -2);
				return indexes;
			}
		};
		// suffix "2" sends this query to collection Car2, and the indexes are expected to exist
		// after this single first use.
		dao.queryCount(where("suffix", "2"));
		Set<String> names = new HashSet<String>();
		for (DBObject index : dataSource.getCollection("Car2").getIndexInfo()) {
			names.add((String) index.get("name"));
			if ("SEATS".equals(index.get("name"))) {
				assertEquals(true, index.get("unique"));
				assertEquals(-1, ((DBObject) index.get("key")).get("seats"));
			}
		}
		// Only the default _id_ index and the two declared ones are expected.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("_id_", "NAME", "SEATS")), names);
	}
}

/*
 * Runs RedisSupport against a local server under several named settings, then checks two
 * components built on it: RedisSessionRequest and LazyCacheTag. Values are stored under key
 * prefixes: MAP.<name> is one hash per name, and KV.<name>.<key> and OBJ.<name>.<key> are one key
 * per entry. @Before deletes every test key under these prefixes and DI.t.*, so each test starts
 * empty. Every Jedis taken with getJedis is handed back to redis.pool by hand.
 */
package com.selsatec.sql.redis;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;
import com.selsatec.web.session.RedisSessionRequest;
import com.selsatec.web.tags.LazyCacheTag;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Needs redis-server on localhost:6379.
 */
public class RedisSupportTest extends WebTestSupport {
	/**
	 * Each test instance gets the RedisSupport for "lazy.redis.0"; the other settings are looked
	 * up inside the tests that need them.
	 */
	RedisSupport redis = RedisSupport.getRedis("lazy.redis.0");

	@Before
	public void clean() {
		Jedis jedis = redis.getJedis();
		for (String pattern : new String[] { "MAP.t", "KV.t.*", "OBJ.t.*", "DI.t.*" })
			for (String key : jedis.keys(pattern))
				jedis.del(key);
		// Without this, the connection stays out of the pool for the rest of the run.
		redis.pool.returnResource(jedis);
	}

	@Test
	public void everyFamilyRoundTrips() {
		assertTrue(redis.initialize);
		redis.setMap("t", "a", new Date(5));
		redis.setMap("t", "b", "B");
		assertEquals(new Date(5), redis.getMap("t", "a"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), redis.getMapKeys("t"));
		// deleteMap counts the fields it removed: "a" existed and "x" did not, so it gives 1.
		// Setting a field to null gives null and leaves nothing to read back.
		assertEquals(Long.valueOf(1), redis.deleteMap("t", "a", "x"));
		assertNull(redis.setMap("t", "b", null));
		assertNull(redis.getMap("t", "b"));
		redis.setMap("t", "c", 1);
		assertEquals(Long.valueOf(1), redis.clearMap("t"));

		redis.setValue("t", "1", "one");
		// The fourth argument is an expiry in seconds, read back below as the TTL of KV.t.2, which
		// must be between 1 and 100.
		redis.setValue("t", "2", "two", 100);
		assertEquals("one", redis.getValue("t", "1"));
		Jedis jedis = redis.getJedis();
		long ttl = jedis.ttl("KV.t.2");
		redis.pool.returnResource(jedis);
		assertTrue(ttl > 0 && ttl <= 100);
		// Keys that do not exist are not counted: "1" is removed, "9" is not.
		assertEquals(Long.valueOf(1), redis.deleteValue("t", "1", "9"));
		redis.setValue("t", "1", "one");
		assertEquals(Long.valueOf(3), redis.clearValue("t"));
		assertNull(redis.getValue("t", "2"));

		redis.setObject("t", "o", new int[] { 1, 2 });
		// An int array comes back as an int array. getKeys takes a raw pattern that includes the
		// prefix.
		assertArrayEquals(new int[] { 1, 2 }, (int[]) redis.getObject("t", "o"));
		assertEquals(1, redis.getKeys("OBJ.t.*").length);
		assertNull(redis.setObject("t", "o", null));
		assertNull(redis.getObject("t", "o"));
		redis.setObject("t", "p", "x", 100);
		assertEquals(Long.valueOf(2), redis.clearObject("t"));

		// A missing counter starts from 0, so the first incr gives 1 and decr brings it back to 1.
		assertEquals(Long.valueOf(1), redis.incr("t.n"));
		assertEquals(Long.valueOf(2), redis.incr("t.n"));
		assertEquals(Long.valueOf(1), redis.decr("t.n"));
	}

	@Test
	public void clearsOnlyItsOwnKeysHoweverMany() {
		redis.setValue("t.a", "k", "v");
		// The ? is matched literally, not as a wildcard, so KV.t.a survives clearing "t.?".
		redis.clearValue("t.?");
		assertEquals("v", redis.getValue("t.a", "k"));
		Jedis jedis = redis.getJedis();
		Pipeline pipeline = jedis.pipelined();
		// The pipeline writes 9000 keys in one round trip, so that clearObject has far more than a
		// handful of keys to remove.
		for (int i = 0; i < 9000; i++)
			pipeline.set("OBJ.t.many." + i, "x");
		pipeline.sync();
		redis.pool.returnResource(jedis);
		assertEquals(Long.valueOf(9001), redis.clearObject("t.many"));
	}

	@Test
	public void aFailedSelectGivesTheConnectionBack() {
		RedisSupport bad = RedisSupport.getRedis("bad.redis");
		// getJedis gives null for these settings, and the next line checks that the pool's one
		// connection was returned despite that.
		assertNull(bad.getJedis());
		// the pool holds one connection: it is free again
		bad.pool.returnResource(bad.pool.getResource());
	}

	@Test
	public void aNameWithoutSettingsOrServerIsNotInitialised() {
		RedisSupport none = RedisSupport.getRedis("no.such.redis");
		// An unconfigured name gives an object that is not initialised, and its setters and
		// getters return null instead of throwing.
		assertFalse(none.initialize);
		assertNull(none.setValue("t", "1", "x"));
		assertNull(none.getValue("t", "1"));
		// settings for a server that does not answer: not initialised either
		assertFalse(RedisSupport.getRedis("down.redis").initialize);
	}

	@Test
	public void sessionAttributesLiveInRedisUnderTheCookiesId() {
		bind();
		// Without a session cookie, getSession(false) gives null. getSession() creates a session,
		// sets the LZSESSIONID cookie on the response, and stores attributes in the hash
		// MAP.<cookie value>.
		assertNull(new RedisSessionRequest(request).getSession(false));
		HttpSession session = new RedisSessionRequest(request).getSession();
		session.setAttribute("user", "tom");
		Cookie cookie = response.getCookie("LZSESSIONID");
		RedisSupport sessionRedis = RedisSupport.getRedis("session.redis");
		Jedis jedis = sessionRedis.getJedis();
		long ttl = jedis.ttl("MAP." + cookie.getValue());
		sessionRedis.pool.returnResource(jedis);
		// the expiry set by the first setAttribute holds on the new hash
		assertTrue(ttl > 0 && ttl <= 3600);
		assertEquals("tom", session.getAttribute("user"));
		assertEquals("tom", sessionRedis.getMap(cookie.getValue(), "user"));

		// A new request carrying only that cookie must see the same attributes, and no new cookie
		// is issued. removeAttribute and invalidate both clear the field in Redis.
		request = new MockHttpServletRequest();
		response = new MockHttpServletResponse();
		request.setCookies(cookie);
		bind();
		HttpSession next = new RedisSessionRequest(request).getSession();
		assertEquals("tom", next.getAttribute("user"));
		assertNull(response.getCookie("LZSESSIONID"));
		next.removeAttribute("user");
		assertNull(sessionRedis.getMap(cookie.getValue(), "user"));
		next.setAttribute("user", "tom");
		next.invalidate();
		assertNull(sessionRedis.getMap(cookie.getValue(), "user"));
	}

	@Test
	public void cacheTagServesTheStoredFragment() throws Exception {
		LazyCacheTag tag = new LazyCacheTag();
		tag.setPageContext(new MockPageContext());
		tag.setRedis("lazy.redis.0");
		// nanoTime keeps the name unique, so a fragment stored by an earlier run is never found.
		// The first doStartTag therefore asks for a buffered body, and doAfterBody stores it.
		tag.setName("t.frag" + System.nanoTime());
		tag.setTime(60000L);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, tag.doStartTag());
		tag.setBodyContent(new MockBodyContent("<i>x</i>", response, new StringWriter()));
		tag.doAfterBody();

		MockPageContext page = new MockPageContext();
		tag.setPageContext(page);
		// A second page using the same tag name must skip the body and write the stored fragment
		// straight to its response.
		assertEquals(BodyTagSupport.SKIP_BODY, tag.doStartTag());
		assertEquals("<i>x</i>", ((MockHttpServletResponse) page.getResponse()).getContentAsString());
	}
}

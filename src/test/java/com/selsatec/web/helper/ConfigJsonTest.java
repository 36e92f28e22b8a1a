/*
 * Checks ConfigHelper's typed getters and the $ shortcuts against the test settings, then swaps in
 * GBK-loaded properties and charset to show decoding follows m_charset. Both m_props and m_charset
 * are shared static state, so the finally block restores them for the tests that run later. The
 * second test pins down $.json and $.eval: which bean properties are written, and how dates,
 * nulls, primitive arrays and cycles are handled.
 */
package com.selsatec.web.helper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ConfigJsonTest {

	@Test
	public void readsSettingsInTheFilesCharset() throws Exception {
		assertEquals("UTF-8", ConfigHelper.m_charset);
		assertEquals("选萨测试", ConfigHelper.GetString("project_title"));
		assertEquals("选萨测试", $.config("project_title"));
		assertEquals(Long.valueOf(42), ConfigHelper.GetLong("answer"));
		assertEquals(Integer.valueOf(42), ConfigHelper.GetInteger("answer"));
		// A value that is not a number gives null from GetInteger, and a missing key gives false
		// from GetBoolean and false from contains.
		assertNull(ConfigHelper.GetInteger("notnumber"));
		assertTrue(ConfigHelper.GetBoolean("flag"));
		assertFalse(ConfigHelper.GetBoolean("missing"));
		assertFalse(ConfigHelper.contains("missing"));
		assertEquals("d", $.config("missing", "d"));

		byte[] gbk = "title=选萨\n".getBytes("GBK");
		// getCharset is expected to detect GBK from the raw bytes. Properties.load reads them as
		// ISO-8859-1, so GetString returns the right text only once m_charset says GBK.
		assertEquals("GBK", FileHelper.getCharset(new ByteArrayInputStream(gbk)));
		Properties saved = ConfigHelper.m_props;
		try {
			ConfigHelper.m_props = new Properties();
			ConfigHelper.m_props.load(new ByteArrayInputStream(gbk));
			ConfigHelper.m_charset = "GBK";
			assertEquals("选萨", ConfigHelper.GetString("title"));
		} finally {
			ConfigHelper.m_props = saved;
			ConfigHelper.m_charset = "UTF-8";
		}
	}

	public static class Person {
		/**
		 * hidden has no getter, so it is left out of the JSON; the Date is written as its
		 * milliseconds, 1000.
		 */
		String name = "a\"b";
		Integer age = 3;
		Date born = new Date(1000);
		List<String> tags = Arrays.asList("x", "y");
		String hidden = "no getter";

		public String getName() {
			return name;
		}

		public Integer getAge() {
			return age;
		}

		public Date getBorn() {
			return born;
		}

		public List<String> getTags() {
			return tags;
		}
	}

	public static class Family {
		Person child = new Person();
		Family self;

		public Person getChild() {
			return child;
		}

		public Family getSelf() {
			return self;
		}
	}

	@Test
	public void jsonBothWays() {
		String json = $.json(new Person());
		Map map = $.eval(json);
		assertEquals("a\"b", map.get("name"));
		assertEquals(3, map.get("age"));
		assertEquals(1000, map.get("born"));
		assertEquals(Arrays.asList("x", "y"), map.get("tags"));
		assertFalse(map.containsKey("hidden"));
		// eval drops null array elements and null-valued keys, so [1,null,{...}] keeps two
		// elements and the map loses "a". Blank input gives null.
		List list = $.eval("[1,null,{\"a\":null,\"b\":[2]}]");
		assertEquals(2, list.size());
		assertEquals(Arrays.asList(2), ((Map) list.get(1)).get("b"));
		assertFalse(((Map) list.get(1)).containsKey("a"));
		assertNull($.eval(" "));
		assertEquals("null", $.json(null));
		// Primitive arrays are written as JSON arrays, and a char array as strings.
		assertEquals("[[1,2],[true],[\"c\"]]", $.json(new Object[] { new long[] { 1, 2 }, new boolean[] { true }, new char[] { 'c' } }));
		// a bean reached again through another bean is left out
		Family family = new Family();
		// family.self.self points back at family, so the inner self is dropped, giving
		// {"child":…,"self":{"child":…}}.
		family.self = new Family();
		family.self.self = family;
		assertEquals("{\"child\":" + json + ",\"self\":{\"child\":" + json + "}}", $.json(family));
	}
}

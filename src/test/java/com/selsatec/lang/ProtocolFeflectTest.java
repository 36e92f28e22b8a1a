/*
 * Exercises Protocol, Feflect and Reflect on two small nested beans: building reply bodies from
 * pages and field paths, mapping maps back into beans, reading values and captions through paths,
 * and setting private fields.
 */
package com.selsatec.lang;

import static org.junit.Assert.*;

import com.selsatec.util.Reflect;
import com.selsatec.web.helper.$;
import com.selsatec.web.util.Page;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProtocolFeflectTest {

	public static class Group {
		@caption("组名")
		String title;
		String plain;

		public Group() {
		}

		Group(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * getFieldValue reads through this $-suffixed getter, as the bracketed results below show.
		 */
		public String getTitle$() {
			return "[" + title + "]";
		}
	}

	@caption("用户")
	public static class User {
		@caption("姓名")
		String name;
		@caption("组")
		Group group;
		/**
		 * The annotation names the element class of the list, which lets caption and field lookups
		 * step through groups.
		 */
		@RelateClass(Group.class)
		List<Group> groups;
		Integer[] scores;
		Thread thread;
		boolean active;
		boolean[] flags;

		public User() {
		}

		User(String name, Group group) {
			this.name = name;
			this.group = group;
			this.groups = Arrays.asList(group, new Group("second"));
		}

		public String getName() {
			return name;
		}

		public Group getGroup() {
			return group;
		}

		public List<Group> getGroups() {
			return groups;
		}
	}

	@Test
	public void buildsReplyBodies() {
		List<User> users = Arrays.asList(new User("tom", new Group("admin")), new User("ann", null));
		Protocol.BeanFormat<User> format = new Protocol.BeanFormat<User>() {
			public Map format(User item) {
				return $.add("n", item.name);
			}
		};
		// Page index 1 of size 2 with 5 rows: 4 < 5 gives next, and an index above 0 gives prev.
		Protocol p = Protocol.create(true, "ok").setPage(new Page<User>(1, 2, 5, users), format);
		Protocol.PageInfo info = (Protocol.PageInfo) p.getData().get("pageInfo");
		assertEquals(5, info.count);
		assertTrue(info.next);
		assertTrue(info.prev);
		assertEquals("ann", ((Map) ((List) p.getData().get("list")).get(1)).get("n"));

		// A comma-separated list of field paths picks what each user map holds.
		p.set("users", users, "name,group.title");
		Map second = (Map) ((List) p.getData().get("users")).get(1);
		assertEquals("ann", second.get("name"));
		// ann has no group, yet the reply still holds a group map, with a null title.
		assertNull(((Map) second.get("group")).get("title"));
		p.set("one", users.get(0), "group.title,name");
		assertEquals("admin", ((Map) ((Map) p.getData().get("one")).get("group")).get("title"));
		assertTrue(p.toString().contains("\"success\":true"));
	}

	@Test
	public void mapsToBeans() {
		Map map = new HashMap();
		// The name is stored as an Integer to show it is converted into the String field.
		map.put("name", 12);
		map.put("group", $.add("title", "g"));
		// A list with a null element checks that conversion into Integer[] keeps the null.
		map.put("scores", Arrays.asList("1", null, 3));
		map.put("thread", "x");
		map.put("active", true);
		map.put("flags", Arrays.asList(true, false));
		User user = Protocol.mapToBean(map, User.class);
		assertEquals("12", user.name);
		assertEquals("g", user.group.title);
		assertArrayEquals(new Integer[] { 1, null, 3 }, user.scores);
		// Thread is no recognised type: the field is left null
		assertNull(user.thread);
		assertTrue(user.active);
		assertArrayEquals(new boolean[] { true, false }, user.flags);
		assertNull(Protocol.mapToBean(null, User.class));
	}

	@Test
	public void readsFieldPathsCaptionsAndAnnotations() throws Exception {
		User user = new User("tom", new Group("admin"));
		assertEquals("[admin]", Feflect.getFieldValue(user, "group.title"));
		assertEquals("[second]", Feflect.getFieldValue(user, "groups[1].title"));
		// An index past the end and a null group both yield an empty string rather than an
		// exception.
		assertEquals("", Feflect.getFieldValue(user, "groups[5].title"));
		assertEquals("", Feflect.getFieldValue(new User("x", null), "group.title"));
		assertEquals("组名", Feflect.getFieldCaption(User.class, "group.title"));
		// Empty brackets, like a plain dotted path, step into the list's element class.
		assertEquals("组名", Feflect.getFieldCaption(User.class, "groups[].title"));
		// An unknown field yields the text "null", but a known field without a caption throws.
		assertEquals("null", Feflect.getFieldCaption(User.class, "nothing"));
		try {
			Feflect.getFieldCaption(User.class, "group.plain");
			fail("a field without @caption throws");
		} catch (Exception expected) {
		}
		ClassField field = Feflect.getField(User.class, "groups.title");
		assertEquals(String.class, field.getType());
		assertEquals("组名", field.getNotes().get("caption").get("value"));
		assertNull(Feflect.getField(User.class, "nothing.title"));
	}

	@Test
	public void getsAndSetsNestedPrivateFields() {
		User user = new User("tom", new Group("admin"));
		assertEquals("admin", Reflect.get(user, "group.title"));
		// plain has no setter, so set reaches the field itself.
		Reflect.set(user, "group.plain", "p");
		assertEquals("p", user.group.plain);
	}
}

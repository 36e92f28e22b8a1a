/*
 * Checks the SQL fragments that IbatisMap builds from nested query maps, with names taken from the
 * @table, @database, @column, @primary and @like annotations on small entity classes. A Query put
 * under a key in another Query becomes a left join aliased as its "on" column plus its table name.
 * Its conditions show up in the outer map's "joins", "definexs" and "distinct" entries. SqlMap's
 * loose key lookup is checked separately.
 */
package com.selsatec.util;

import static org.junit.Assert.*;

import com.selsatec.lang.column;
import com.selsatec.lang.database;
import com.selsatec.lang.like;
import com.selsatec.lang.primary;
import com.selsatec.lang.table;
import com.selsatec.sql.SqlMap;

import org.junit.Test;

public class IbatisMapTest {

	@table("user")
	public static class User {
		@primary
		@column("u_id")
		Long id;
		@like
		@column("u_name")
		String name;
		@column("u_group")
		Long group;

		public static class Query extends IbatisMap {
		}
	}

	@database("crm")
	@table("grp")
	public static class Group {
		@primary
		@column("g_id")
		Long id;
		@column("g_title")
		String title;
		@column("g_size")
		Integer size;
		@column("g_note")
		String note;

		public static class Query extends IbatisMap {
		}
	}

	@table("post")
	public static class Post {
		@primary
		@column("p_id")
		Long id;
		@column("p_user")
		Long user;

		public static class Query extends IbatisMap {
		}
	}

	@Test
	public void buildsJoinsAndConditions() {
		User.Query user = new User.Query();
		Group.Query group = new Group.Query();
		// u_group is a column of user, so the join pairs it with grp's primary key g_id under the
		// alias u_group_grp, and @database("crm") adds the schema prefix.
		group.put("on", "u_group");
		// A bracketed value becomes an IN list with quotes doubled: [a,b'c] gives in ('a','b''c').
		// sizeMin and sizeMax become >= and <=, and noteNot "not" becomes a test that the note is
		// neither null nor empty.
		group.put("title", "[a,b'c]");
		group.put("sizeMin", 2);
		group.put("sizeMax", 9);
		group.put("noteNot", "not");
		user.put("group", group);
		assertEquals(" left join crm.grp u_group_grp on user.u_group=u_group_grp.g_id ", user.get("joins"));
		assertEquals(" and  u_group_grp.g_title in ('a','b''c') and ( u_group_grp.g_size <= 9 and  u_group_grp.g_size >= 2)"
				+ " and  not (u_group_grp.g_note is null  or length(u_group_grp.g_note)<1)", user.get("definexs"));
		assertNull(user.get("distinct"));

		// a join on a column of the other table makes the query distinct
		Post.Query post = new Post.Query();
		// p_user is post's own column, so the join pairs it with user's primary key u_id; the raw
		// definex text is appended to the on clause.
		post.put("on", "p_user");
		post.put("definex", "p_id > 1");
		User.Query root = new User.Query();
		root.put("posts", post);
		assertEquals(" left join post p_user_post on user.u_id=p_user_post.p_user  and p_id > 1", root.get("joins"));
		assertEquals("distinct", root.get("distinct"));

		User.Query liked = new User.Query();
		User.Query inner = new User.Query();
		inner.put("on", "u_id");
		// The @like name becomes like '%to''m%' with its quote doubled, and idIn's "1,2" is copied
		// into the IN list unquoted.
		inner.put("name", "to'm");
		inner.put("idIn", "1,2");
		liked.put("self", inner);
		assertEquals(" and  u_id_user.u_id in (1,2) and  u_id_user.u_name like '%to''m%'", liked.get("definexs"));
	}

	@Test
	public void sqlMapFindsLooseColumnNames() {
		// One stored key must be found under other case and camel-case spellings; su_name is a
		// different name, so it gives null.
		SqlMap<String, Object> row = new SqlMap<String, Object>();
		row.put("su_real_name", "tom");
		assertEquals("tom", row.get("su_rEal_name"));
		assertEquals("tom", row.get("SuRealName"));
		assertNull(row.get("su_name"));
		assertTrue(row.containsKey("su_real_name"));
	}
}

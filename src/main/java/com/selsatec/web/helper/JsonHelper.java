/*
 * Converts JSON text to plain Java Maps and Lists, and writes Java objects back out as JSON. eval
 * parses with json-lib, then JSONObjectToMap and JSONArrayToList recurse into each other and drop
 * JSON nulls. json picks a branch by runtime type and recurses through list, map, array and
 * object. object reads bean fields by reflection and keeps the beans in progress in a per-thread
 * identity set, so a back-reference is skipped.
 */
package com.selsatec.web.helper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 
 * json转换助手
 * 
 */
public final class JsonHelper {
	public static String serialVersionE="B2D9C4E3C2E8";

	/**
	 * Sample bean: it writes as {"d":<millis>}, because $ddd has no matching getter and getDc has
	 * no field named dc.
	 */
	public static class Bean {
		Date d = new Date();
		@SuppressWarnings("unused")
		String $ddd = "";

		public Date getD() {
			return d;
		}

		public void setD(Date d) {
			this.d = d;
		}

		public String getDc() {
			return "afdfds";
		}

	}

	public static void main(String... strings) {
		List<Bean> array=new ArrayList<JsonHelper.Bean>();
		array.add(new Bean());
		array.add(new Bean());
		array.add(new Bean());
		$.trace(json(array));
		$.trace(json(new Bean[] { new Bean(), new Bean() }));
	}

	/**
	 * 将json转化为java对象
	 * 
	 * @param json
	 * @return
	 */
	public static <T> T eval(String json) {
		if ($.empty(json)) {
			return null;
		}
		json = json.trim();
		// Text starting with [ becomes a List, and anything else is parsed as an object into a
		// Map, so T must match that shape.
		if (json.startsWith("[")) {
			JSONArray jsa = JSONArray.fromObject(json);
			return (T) JSONArrayToList(jsa);
		} else {
			JSONObject jso = JSONObject.fromObject(json);
			return (T) JSONObjectToMap(jso);
		}

	}

	/**
	 * json对象转map对象
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static Map JSONObjectToMap(JSONObject json) throws JSONException {
		Map m = new HashMap();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object v = json.get(key);
			// JSON nulls are left out, so such a key is absent from the map.
			if (v == null) {
				continue;
			}
			if (v instanceof JSONNull) {
				continue;
			}

			if (v instanceof JSONObject) {
				m.put(key, JSONObjectToMap((JSONObject) v));
			} else if (v instanceof JSONArray) {
				m.put(key, JSONArrayToList((JSONArray) v));
			} else {
				m.put(key, v);
			}

		}
		return m;

	}

	/**
	 * json数组转列表
	 * 
	 * @param jsa
	 * @return
	 * @throws JSONException
	 */
	public static List JSONArrayToList(JSONArray jsa) throws JSONException {
		List list = new ArrayList();
		for (int i = 0; i < jsa.size(); i++) {
			Object v = jsa.get(i);
			if (v instanceof JSONObject) {
				list.add(JSONObjectToMap((JSONObject) v));
			} else if (v instanceof JSONArray) {
				list.add(JSONArrayToList((JSONArray) v));
			} else if (v instanceof JSONNull) {
				continue;
			} else {
				list.add(v);
			}

		}
		return list;
	}

	static ThreadLocal local = new ThreadLocal();

	public static String json(Object object) {
		String s = "";

		if (object == null) {
			return "null";
		}
		Class type = object.getClass();

		// byte, short and int arrays are not expanded: the simple class name, such as int[], is
		// returned unquoted.
		if (type.getSimpleName().indexOf("byte[]") > -1
				|| type.getSimpleName().indexOf("short[]") > -1
				|| type.getSimpleName().indexOf("int[]") > -1) {
			return type.getSimpleName();
		}
		// Wrappers whose direct superclass is Number, such as Integer, and Boolean are written
		// unquoted via toString.
		if (type.getSuperclass() == Number.class || type == Boolean.class) {
			return object + "";
		}
		if (object instanceof Map) {
			s = map((Map) object);
		} else if (object instanceof List) {
			s = list((List) object);
		} else if (type.isArray()) {
			// Other arrays, such as long[], are boxed element by element into an Object array.
			Object[] items = new Object[Array.getLength(object)];
			for (int i = 0; i < items.length; i++)
				items[i] = Array.get(object, i);
			s = array(items);
		} else if (type == String.class || type == Character.class) {
			s = "\"" + js(object.toString()) + "\"";
		} else if (object instanceof Date) {
			// Dates become unquoted milliseconds since the epoch.
			s = ((Date) object).getTime() + "";
		} else {
			s = object(object).toString();
		}

		return s;

	}

	/**
	 * The first element gets no comma because s is still empty, and json never returns empty text,
	 * so each later element gets one.
	 */
	private static String list(List list) {
		String s = "";
		for (Object o : list) {
			if (!empty(s))
				s += ",";
			s += json(o);
		}
		return "[" + s + "]";
	}

	protected static String map(Map object) {
		String s = "";
		Set<String> set = object.keySet();
		for (String key : set) {
			Object value = object.get(key);
			// Null values are omitted, and keys are cast to String.
			if (value == null) {
				continue;
			}
			if (!empty(s))
				s += ",";
			s += "\"" + js((String) key) + "\":" + json(object.get(key));
		}
		return "{" + s + "}";
	}

	protected static String array(Object[] object) {
		String s = "";

		for (Object o : object) {
			if (!empty(s))
				s += ",";
			s += json(o);

		}

		return "[" + s + "]";

	}

	/**
	 * Only fields declared on the object's own class are read, and only those with a public get or
	 * is method named after them; the value comes from the field, not from the getter.
	 */
	protected static String object(Object object) {

		String s = "";
		// The beans being written on this thread, so a reference back to one of them is skipped.
		Set<Object> path = (Set<Object>) local.get();
		if (path == null)
			local.set(path = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		// The object is removed again after its fields, so the set holds just the chain of beans
		// still open on this thread.
		path.add(object);
		Field[] fields = object.getClass().getDeclaredFields();

		for (Field f : fields) {
			f.setAccessible(true);
			String name = f.getName();
			Method getter = null;
			try {
				// For field d this tries getD, then isD.
				getter = object.getClass().getMethod("get" + ForMat(name));
			} catch (Exception e) {
			}
			if (getter == null) {
				try {
					getter = object.getClass().getMethod("is" + ForMat(name));
				} catch (Exception e) {
				}
			}
			if (getter == null) {
				continue;
			}
			Object value = null;
			try {
				value = f.get(object);
			} catch (Exception e) {
			}
			// Null fields are left out, and a field pointing back at the object itself or at a bean
			// that contains it is skipped so it cannot recurse.
			if (value == null || value == object || path.contains(value)) {
				continue;
			}
			if (!WebHelper.empty(s))
				s += ",";
			s += "\"" + WebHelper.js(name) + "\":"
					+ json(value);

		}
		path.remove(object);

		return "{" + s + "}";

	}

	protected static String ForMat(String str) {
		if (str == null || str.equals(""))
			return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	protected static String forMat(String str) {
		if (str == null || str.equals(""))
			return str;
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	protected static String format(String str) {
		if (str == null || str.equals(""))
			return str;
		return str.toLowerCase();
	}

	protected static String FORMAT(String str) {
		if (str == null || str.equals(""))
			return str;
		return str.toUpperCase();
	}

	/**
	 * Lowercases everything, then capitalizes the first letter: hELLO gives Hello.
	 */
	protected static String Format(String str) {
		if (str == null || str.equals(""))
			return str;
		str = str.toLowerCase();
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * convert to json type string
	 * 
	 * @param input
	 * @return
	 */
	public static String js(String input) {

		if (input == null || input.equals("")) {
			return "";
		}

		// 格式化 javascript  支持

		input = input.replaceAll("\\\\", "\\\\\\\\");
		// Backslashes are doubled first so that the ones added here and for quotes are not doubled
		// again: a"b becomes a\"b.
		input = input.replaceAll("\\n", "\\\\n");
		input = input.replaceAll("\\r", "\\\\r");
		input = input.replaceAll("\\\"", "\\\\\"");
		return input;

	}

	/**
	 * 判断字符串是否为null或空白
	 */
	public static Boolean empty(String var) {
		return var == null || var.trim().equals("");
	}
}

/*
 * Reads one integer out of a servlet-style parameter map.
 */
package com.selsatec.web.helper;

import java.util.Map;

/**
 * 请求参数工具类
 */
public class ParamHelper {

	/**
	 * The first value of a request parameter map as an Integer; null when absent or not a number.
	 */
	public static Integer getInteger(Map parameterMap, String name) {
		Object value = parameterMap.get(name);
		if (value instanceof String[])
			value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
		try {
			// A missing name leaves value null, whose toString throws and is caught; " 7 " is
			// trimmed to 7.
			return Integer.valueOf(value.toString().trim());
		} catch (Exception ex) {
			return null;
		}
	}
}

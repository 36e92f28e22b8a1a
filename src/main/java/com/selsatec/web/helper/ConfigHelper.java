package com.selsatec.web.helper;

import java.io.InputStream;
import java.util.Properties;

/**
 * 配置文件工具类
 */
public class ConfigHelper {
		
	/**
	 * 类序列版本号
	 */
	public static String serialVersionC="D2F73657269616C2E68746D";
	
	public static Properties	m_props		= new Properties();	// 系统配置项目
	public static String		m_charset	= "GBK";			// 文件的编码方式，可自行修改
	
	static {
		// Tries three class loaders in this order, and the first that finds /config.properties
		// wins. The stream is opened twice, once to detect the charset and once to load it, and
		// each is closed after use. If nothing is found, m_props stays empty and m_charset stays
		// "GBK". Errors are only printed.
		try {
			if (ClassLoader.class.getResource("/config.properties") != null) {
				m_charset = FileHelper.getCharset(ClassLoader.class.getResourceAsStream("/config.properties"));
				try (InputStream input = ClassLoader.class.getResourceAsStream("/config.properties")) {
					m_props.load(input);
				}
			}else if (Thread.currentThread().getContextClassLoader().getResource("/config.properties") != null) {
				m_charset = FileHelper.getCharset(Thread.currentThread().getContextClassLoader().getResourceAsStream("/config.properties"));
				try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream("/config.properties")) {
					m_props.load(input);
				}
			} else if (ConfigHelper.class.getResource("/config.properties") != null) {
				m_charset = FileHelper.getCharset(ConfigHelper.class.getResourceAsStream("/config.properties"));
				try (InputStream input = ConfigHelper.class.getResourceAsStream("/config.properties")) {
					m_props.load(input);
				}
			}
		} catch (Exception ex) {
			System.out.println("SystemConfig加载系统属性文件[/config.properties]时出错：" + ex.getMessage());
		}
	}
	
	public static void main(String... strings){
		System.out.println(m_charset);
		System.out.println(GetString("project_title"));
	}

	/**
	 * Raw key presence, with no decoding.
	 */
	public static Boolean contains(String key) {
		return m_props.containsKey(key);
	}

	/**
	 * Properties.load reads ISO-8859-1, so re-encoding gives back the file's bytes. For example,
	 * one GBK character loads as two Latin-1 chars, and these become two bytes and then one
	 * character again.
	 */
	public static String GetString(String key) {
		String value = m_props.getProperty(key);
		try {
			if (value != null)
				value = new String(value.getBytes("ISO-8859-1"), m_charset);
		} catch (Exception ex) {
			System.out.println("获取配置文件[config.properties]属性[" + key + "]时出错 - " + ex.getMessage());
		}
		return value;
	}

	/**
	 * Null when the key is missing or not a number.
	 */
	public static Long GetLong(String key) {
		Long l = null;
		try {
			l = Long.parseLong(GetString(key));
		} catch (Exception ex) {
			System.out.println("获取配置文件[config.properties]属性[" + key + "]时出错 - " + ex.getMessage());
		}
		return l;
	}

	public static Integer GetInteger(String key) {
		Integer i = null;
		try {
			i = Integer.parseInt(GetString(key));
		} catch (Exception ex) {
			System.out.println("获取配置文件[config.properties]属性[" + key + "]时出错 - " + ex.getMessage());
		}
		return i;
	}

	/**
	 * True for "true" in any case or "1". A missing key throws inside, is printed, and returns
	 * false.
	 */
	public static Boolean GetBoolean(String key) {
		Boolean b = false;
		try {
			String s = GetString(key);
			b = (Boolean.valueOf(s) || s.equals("1"));
		} catch (Exception ex) {
			System.out.println("获取配置文件[config.properties]属性[" + key + "]时出错 - " + ex.getMessage());
		}
		return b;
	}

	/**
	 * 获取配置项目
	 * <p>
	 * 
	 * @param key
	 * @return
	 */
	public static String config(String key){
		return GetString(key);
	}
}

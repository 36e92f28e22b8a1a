/*
 * Keeps a static registry of DAO objects keyed by data-source name. GetDao loads config.properties
 * from the classpath once and builds each DAO on its first request. To build one, createDataSource
 * first asks $.getBean for a data-source bean and otherwise constructs a SelsatecDataSource from
 * the "<name>.driver", ".url", ".username" and ".password" properties. PutDao registers a DAO
 * directly. The registry map and the loaded properties are shared by every caller.
 */
package com.selsatec.sql;

import com.selsatec.sql.datasource.SelsatecDataSource;
import com.selsatec.web.helper.$;
import com.selsatec.web.util.SelsatecLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

public class SelsatecSQL {

	private SelsatecSQL() {
	}

	/**
	 * Set only after the properties load succeeds, so a failed load leaves it false and the next
	 * GetDao tries again.
	 */
	public static Boolean bInit = false;
	private static Map<String, SelsatecDaoSupport> daos = new HashMap<String, SelsatecDaoSupport>();
	private static Properties properties = new Properties();
	
	/**
	 * Tries three loaders in turn and returns the first stream found, or null when none matches.
	 */
	public static InputStream  getClassPathResourceAsStream(String path) {
		if(ClassLoader.class.getResource(path)!=null) {
			return ClassLoader.class.getResourceAsStream(path);
		} else if(Thread.currentThread().getContextClassLoader().getResource("/config.properties")!=null) {
			return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		} else if(SelsatecSQL.class.getResource(path)!=null) {
			return SelsatecSQL.class.getResourceAsStream(path);
		}
		return null;
	}
	
	public static void InitSelsatecSQL() {
		InputStream proInput = getClassPathResourceAsStream("/config.properties");
		if (proInput != null) {
			InitSelsatecSQLFromProperties(proInput);
		} else {
			throw new RuntimeException("无法在classpath路径中找到数据源配置文件lazy3q_sql.xml或config.properties文件");
		}

	}


	private static void InitSelsatecSQLFromProperties(String path) {
		InputStream input = getClassPathResourceAsStream(path);
		InitSelsatecSQLFromProperties(input);
	}

	private static void InitSelsatecSQLFromProperties(InputStream proInput) {
		try {

			properties.load(proInput);
		} catch (IOException ex) {
			SelsatecLogger.error("SelsatecSQL 加载数据源配置文件[config.properties]时出错");
			ex.printStackTrace();
			return;
		} finally {
			try {
				proInput.close();
			} catch (IOException ex) {
			}
		}

		// A missing or empty key defaults to "true", and bShowSql becomes true for "true" in any
		// letter case or for "1".
		String strShowSql = properties.getProperty("selsatec.shwoSql");
		if (strShowSql == null || strShowSql.equals("")) {
			strShowSql = "true";
		}
		String strDebug = properties.getProperty("selsatec.debug");
		if (strDebug == null || strDebug.equals("")) {
			strDebug = "true";
		}

		SelsatecLogger.bShowSql = Boolean.valueOf(strShowSql) || strShowSql.equals("1");
		bInit = true;
		SelsatecLogger.info("加载Lazy3qSQL数据源配置文件成功！");
	}

	 /**
	  * Strings made only of whitespace count as empty.
	  */
	 public static Boolean empty(String string){
         if(string == null || string.trim().equals("")){ 
            return true; 
          } 
          return false; 
     }
	
	 public static void createDataSource(String sourceName) {
		 DataSource dataSource = null;
		 
		 try {
			// Any exception or error from the bean lookup is swallowed, which leaves dataSource
			// null so the properties path runs.
			dataSource = $.getBean($.forMat(sourceName)+"DataSource");
		} catch (Exception | Error e) {
		}
		 
		
		if (dataSource == null) {

			String sDrive = properties.getProperty(sourceName + ".driver");
			String sUrl = properties.getProperty(sourceName + ".url");
			String sUsername = properties.getProperty(sourceName + ".username");
			String sPassword = properties.getProperty(sourceName + ".password");

			// A missing or blank required property logs an error and returns without registering,
			// so GetDao then returns null.
			if (empty(sDrive)) {
				SelsatecLogger.error("找不到属性" + sourceName + ".driver");
				return;
			}
			if (empty(sUrl)) {
				SelsatecLogger.error("找不到属性" + sourceName + ".url");
				return;
			}
			if (empty(sUsername)) {
				SelsatecLogger.error("找不到属性" + sourceName + ".username");
				return;
			}
			if (empty(sPassword)) {
				SelsatecLogger.error("找不到属性" + sourceName + ".password");
				return;
			}
			Integer iMax;

			// Absent or unparsable values fall back to defaults of 10, 1800 and 3. For example,
			// "abc" for .maxs gives 10, because parseInt throws for text and for null.
			try {
				iMax = Integer.parseInt(properties.getProperty(sourceName + ".maxs"));
			} catch (Exception ex) {
				iMax = 10;
			}
			Integer iIdle;

			try {
				iIdle = Integer.parseInt(properties.getProperty(sourceName + ".idle"));
			} catch (Exception ex) {
				iIdle = 1800;
			}
			Integer iTimeout;

			try {
				iTimeout = Integer.parseInt(properties.getProperty(sourceName + ".timeout"));
			} catch (Exception ex) {
				iTimeout = 3;
			}

			dataSource = new SelsatecDataSource(sUrl, sDrive, sUsername, sPassword, iMax, iTimeout, iIdle);
		}
		
		SelsatecDaoSupport dao = new SelsatecDaoSupport(dataSource);

		// Replaces any DAO already stored under the same name.
		daos.put(sourceName, dao);
	}

	

	/**
	 * Synchronized so that concurrent first calls cannot load the properties twice or build the
	 * same source twice. A missing config file makes InitSelsatecSQL throw, and that exception
	 * reaches the caller.
	 */
	public static synchronized SelsatecDaoSupport GetDao(String sourceName) {
		if (!bInit) {
			InitSelsatecSQL();
		}

		SelsatecDaoSupport dao = daos.get(sourceName);

		if (dao == null) {
			createDataSource(sourceName);
		}

		return daos.get(sourceName);
	}
	
    public static synchronized void PutDao(String sourceName,SelsatecDaoSupport dao) {
    	daos.put(sourceName, dao);
    }

	public static void main(String... args) {
		SelsatecDaoSupport dao;
		try {
			dao = GetDao("qxton");
			List<Map> list = dao.executeQuery("select * from srv_user");
			Map map = list.get(0);
			System.out.println(map.get("su_rEal_name"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

/*
 * Prints SQL, info and error messages to standard output with a fixed prefix. SQL lines appear
 * only while the public flag bShowSql is true.
 */
package com.selsatec.web.util;

public class SelsatecLogger {

    public static Boolean bShowSql = true;

    public static void sql(String sql) {
        if (bShowSql) {
            System.out.println("<Selsatec> SQL  - " + sql);
        }
    }

    public static void info(String info) {
        System.out.println("<Selsatec> INFO  - " + info);
    }

    public static void error(String error) {
        System.out.println("<Selsatec> ERROR - " + error);
    }
}

/*
 * Sample service contract with a no-argument action and a string-producing method.
 */
package com.selsatec.lsf.test;

public interface ITestService {
	 void test();

	public String doth(String name);
}

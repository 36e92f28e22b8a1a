/*
 * Sample implementation: test does nothing, and doth repeats the name around a colon, so "a" gives
 * "a:a".
 */
package com.selsatec.lsf.test;

public class TestService implements  ITestService {

	@Override
	public void test() {
			
	}

	@Override
	public String doth(String name) {
		return name+":"+name;
	}

}

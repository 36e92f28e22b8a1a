/*
 * Contract for one call that takes any number of arguments and returns an Object.
 */
package com.selsatec.lsf.protocol;

public interface ILsfByName {
	
	public Object invoke(Object... params);
}

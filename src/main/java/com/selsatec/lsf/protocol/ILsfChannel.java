/*
 * Contract for invoking a named method of a named service interface, keyed by two string keys.
 */
package com.selsatec.lsf.protocol;

public interface ILsfChannel {
	public Object invoker(String lsfKey,String visitKey,String serviceInterface,String methodName,Object[] args) throws Exception;
}

package com.selsatec.lsf.protocol;

public interface ILsfChannel {
	/**
	 * Dispatches a call by service and method name; failures propagate.
	 */
	public Object invoker(String servicename,String methodname,String returnName,String methodfix,Object[] args) throws Exception;
}

/*
 * Unchecked exception that the lsf classes throw for lookup, routing and connection failures.
 */
package com.selsatec.lsf;

public class LsfException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public LsfException(String message){
		super(message);
	}
	public LsfException(Exception ex){
		super(ex);
	}

}

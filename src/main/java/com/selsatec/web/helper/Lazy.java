package com.selsatec.web.helper;

/**
 * 
 * Lazy. 
 *
 */
public class Lazy extends ${
	
}

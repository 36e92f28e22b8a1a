package com.selsatec.web.helper;

/**
 * 
 * lazy. 
 *
 */
public class LZ extends ${
	
}

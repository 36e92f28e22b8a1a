package com.selsatec.web.interceptor;

/**
 * 
 * 前置处理
 * 
 */
public enum Before{

	/**
	 * 继续执行
	 */
	TRUE,
	/**
	 * 不再执行
	 */
	FALSE
}

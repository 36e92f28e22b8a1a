package com.selsatec.web.interceptor;

/**
 * 后置处理
 * 
 */

public class After {

}

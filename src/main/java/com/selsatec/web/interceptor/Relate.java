/*
 * Names at runtime the bean whose AOP proxy a SelsatecInterceptor subclass attaches itself to as
 * advice.
 */
package com.selsatec.web.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 拦截器关联目标注解
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Relate{
	String value();
}

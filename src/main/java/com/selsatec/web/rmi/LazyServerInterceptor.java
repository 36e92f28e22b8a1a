/*
 * Spring method interceptor that also receives the application context; as written, invoke returns
 * null without proceeding with the call and the context is not kept.
 */
package com.selsatec.web.rmi;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LazyServerInterceptor implements MethodInterceptor, ApplicationContextAware {

	public Object invoke(MethodInvocation invocation) throws Throwable {
		return null;
	}

	public void setApplicationContext(ApplicationContext ctx) throws BeansException {

	}
}

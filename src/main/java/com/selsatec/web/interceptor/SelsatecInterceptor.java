/*
 * Base for interceptors that add themselves to a named Spring AOP proxy and route each call to a
 * same-signature public method on the subclass. The hook's return type picks its role: Before can
 * stop the call, After runs afterwards, and any other type replaces the call. A per-thread slot
 * passes return values between hook and caller.
 */
package com.selsatec.web.interceptor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 
 * selsatec 拦截器
 * 
 */
public abstract class SelsatecInterceptor implements MethodInterceptor,ApplicationContextAware
 {

	ApplicationContext context;

	/**
	 * Static, so every interceptor subclass on a thread shares one slot. A Before hook starts with
	 * it empty.
	 */
	static ThreadLocal local = new ThreadLocal();

	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		this.context = context;

		// 获取拦截的目标
		Relate relate = getClass().getAnnotation(Relate.class);
		if (relate == null) {
			throw new RuntimeException("不能实例化拦截器[" + getClass().getName()
					+ "],未指定拦截目标,需要在类之前注释:@Relate(\"beanName\")");
		}
		// The @Relate bean must be an AOP proxy for the cast to Advised to succeed.
		Advised advised = (Advised) this.context.getBean(relate
				.value());
		if (advised == null) {
			throw new RuntimeException("不能实例化拦截器[" + getClass().getName()
					+ "],找不到拦截目标[" + relate.value() + "]");
		}

		advised.addAdvice(this);
	}
	
	@Override
	public Object invoke(MethodInvocation invocation)throws Throwable {
	
		Method target = null;
		try {
			// getMethod also matches public methods the subclass inherits, including Object's
			// methods such as toString.
			target = this.getClass().getMethod(
					invocation.getMethod().getName(),
					invocation.getMethod().getParameterTypes());
		} catch (NoSuchMethodException e) {

		}

		if (target == null) {
			return invocation.proceed();
		}
		// building before
		if (target.getReturnType() == Before.class) {

			local.set(null);
			Object v = AopUtils.invokeJoinpointUsingReflection(this, target, invocation.getArguments());
			// Only TRUE runs the target. FALSE or null returns what the hook gave setReturnValue,
			// else null.
			if (v == Before.TRUE) {

				return invocation.proceed();
			} else {
				return getReturnValue();
			}
		}else if(target.getReturnType()==After.class){
			// The target runs first so the hook can read its result through getReturnValue.
			Object returnObj = invocation.proceed();
			local.set(returnObj);
			AopUtils.invokeJoinpointUsingReflection(this, target, invocation.getArguments());
			// The captured result is returned, so calling setReturnValue in an After hook does not
			// change it.
			return returnObj;
		} else {
			
			// The target itself is never called here; the hook's result is returned instead.
			return AopUtils.invokeJoinpointUsingReflection(this, target, invocation.getArguments());
			
		}
	}
	/**
	 * 获取返回值
	 * @return
	 */
   final public<T> T getReturnValue(){
		return (T)local.get();
	}

   final public void setReturnValue(Object value){
	   local.set(value);
	 
   }
}

/*
 * Builds a Spring context with a JDK proxy of Service named "target" and one SelsatecInterceptor
 * subclass, then checks how the subclass's same-named methods act on calls through the proxy. A
 * Before hook lets the call run or stops it with a value of its own, and an After hook can read
 * the target's result. A hook that returns the target's type replaces the result, an unhooked
 * method runs as is, and a hook's exception reaches the caller. A subclass without @Relate makes
 * building the context fail.
 */
package com.selsatec.web.interceptor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.context.support.GenericApplicationContext;

public class SelsatecInterceptorTest {

	public interface Api {
		String name(String s);

		int count();

		String replaced();

		String plain();

		String broken();
	}

	public static class Service implements Api {
		int counter;

		public String name(String s) {
			return "name:" + s;
		}

		public int count() {
			return ++counter;
		}

		public String replaced() {
			return "target";
		}

		public String plain() {
			return "plain";
		}

		public String broken() {
			return "target";
		}
	}

	@Relate("target")
	public static class Hooks extends SelsatecInterceptor {
		static Object seen;

		public Before name(String s) {
			if (s.equals("stop")) {
				setReturnValue("stopped");
				// Before.FALSE skips the target, so the caller gets the value set just above.
				return Before.FALSE;
			}
			return Before.TRUE;
		}

		public After count() {
			seen = getReturnValue();
			return null;
		}

		public String replaced() {
			return "hook";
		}

		public String broken() {
			throw new IllegalStateException("hook failed");
		}
	}

	public static class Unrelated extends SelsatecInterceptor {
	}

	private GenericApplicationContext context(Class<?> interceptor) {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("target", ProxyFactoryBean.class, () -> {
			ProxyFactoryBean factory = new ProxyFactoryBean();
			factory.setTarget(new Service());
			factory.setInterfaces(Api.class);
			return factory;
		});
		// Registered by class, the interceptor is built by Spring during refresh, so a missing
		// @Relate fails inside this method.
		context.registerBean(interceptor);
		context.refresh();
		return context;
	}

	@Test
	public void hooksRunAroundTheTarget() {
		Api api = (Api) context(Hooks.class).getBean("target");
		assertEquals("name:a", api.name("a"));
		assertEquals("stopped", api.name("stop"));
		assertEquals(1, api.count());
		assertEquals(1, Hooks.seen);
		assertEquals("hook", api.replaced());
		assertEquals("plain", api.plain());
		try {
			api.broken();
			fail("the hook's exception reaches the caller");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void anInterceptorNeedsRelate() {
		try {
			context(Unrelated.class);
			fail("an interceptor without @Relate is refused");
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("@Relate"));
		}
	}
}

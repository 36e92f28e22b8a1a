/*
 * Starts one Spring context from test.xml for the whole class, then drives Lsf four ways: through
 * its service proxy, through its customer's invoker by name, through the registry's ILsfManager,
 * and through a bare LsfProvider built by hand. Every test looks up the "data.lsf" bean that the
 * XML defines. The third test adds a second Lsf bean to that same shared context.
 */
package com.selsatec.lsf;

import static org.junit.Assert.*;

import com.selsatec.lsf.entity.AppInfo;
import com.selsatec.lsf.protocol.ILsfManager;
import com.selsatec.lsf.test.ITestService;
import com.selsatec.web.helper.SpringBeanHelper;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

/**
 * test.xml on its own port: registry, provider and customer in one app, calls over HttpInvoker.
 */
public class LsfTest {

	@BeforeClass
	public static void start() {
		// This is set before initSpring so the context built from test.xml can already read it
		// while it loads.
		System.setProperty("lsf.port", "18181");
		SpringBeanHelper.initSpring("classpath:com/selsatec/lsf/test.xml");
	}

	@Test
	public void callsAServiceThroughTheRegistry() throws Exception {
		Lsf lsf = Lsf.getBean("data.lsf");
		// doth is expected to return its argument joined to itself by a colon, for example
		// "remote" gives "remote:remote", both through the proxy and through invoker by interface
		// and method name.
		assertEquals("remote:remote", lsf.getService(ITestService.class).doth("remote"));
		assertEquals("x:x", lsf.getCustomer().invoker(ITestService.class.getName(), "doth", "x"));
		try {
			// An interface name that no provider registered is expected to fail with LsfException,
			// not with NoSuchMethodException as in the next two cases.
			lsf.getCustomer().invoker("com.example.INoProvider", "call");
			fail("an interface that no provider registered");
		} catch (LsfException expected) {
		}
		try {
			// invoker only reaches methods declared on the service interface, so hashCode is
			// refused even though every object has it.
			lsf.getCustomer().invoker(ITestService.class.getName(), "hashCode");
			fail("a method outside the service interface");
		} catch (NoSuchMethodException expected) {
		}
		try {
			// The argument types must fit the method: an Integer 1 does not match doth's String
			// parameter.
			lsf.getCustomer().invoker(ITestService.class.getName(), "doth", 1);
			fail("doth takes a String");
		} catch (NoSuchMethodException expected) {
		}
	}

	@Test
	public void theRegistryRefusesAWrongKey() {
		ILsfManager manager = Lsf.getBean("data.lsf").getService(ILsfManager.class);
		// A bad key is expected to give null from login, and regist is expected to return false
		// when the key does not belong to the app name given. The right key still logs in
		// afterwards.
		assertNull(manager.login("data", "wrong"));
		assertFalse(manager.regist("other", "data-key", new AppInfo("fake", "http://localhost:1/", "k", null)));
		assertNotNull(manager.login("data", "data-key"));
	}

	@Test
	public void eachLsfGetsItsOwnServiceProxy() {
		BeanDefinitionBuilder other = BeanDefinitionBuilder.genericBeanDefinition(Lsf.class);
		other.addPropertyValue("lsfKey", "other");
		other.addPropertyValue("lsfUrl", "http://localhost:1/lsf");
		// The second Lsf has its own key and an unreachable URL. Each Lsf's proxy handler must
		// point back at the Lsf that made it, so the two proxies never share state.
		SpringBeanHelper.registerBean("other.lsf", other.getBeanDefinition());
		Lsf data = Lsf.getBean("data.lsf"), second = Lsf.getBean("other.lsf");
		assertSame(data, ((LsfServiceProxy) Proxy.getInvocationHandler(data.getService(ITestService.class))).getLsf());
		assertSame(second, ((LsfServiceProxy) Proxy.getInvocationHandler(second.getService(ITestService.class))).getLsf());
	}

	@Test
	public void aProviderRefusesABeanThatIsNotThere() throws Exception {
		// This Lsf is built outside Spring, so afterPropertiesSet sees only the single "nothing"
		// entry, and the exception message is expected to name it.
		Lsf lsf = new Lsf();
		lsf.setBeans(Collections.singleton("nothing"));
		LsfProvider provider = new LsfProvider();
		provider.setLsf(lsf);
		try {
			provider.afterPropertiesSet();
			fail("a beans entry naming no bean");
		} catch (LsfException expected) {
			assertTrue(expected.getMessage().contains("nothing"));
		}
	}
}

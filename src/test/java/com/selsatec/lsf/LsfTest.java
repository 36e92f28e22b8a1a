package com.selsatec.lsf;

import static org.junit.Assert.*;

import com.selsatec.lsf.test.ITestService;
import com.selsatec.web.helper.SpringBeanHelper;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * test.xml on its own port: registry, provider and customer in one app, calls over HttpInvoker.
 */
public class LsfTest {

	@BeforeClass
	public static void start() {
		System.setProperty("lsf.port", "18181");
		SpringBeanHelper.initSpring("classpath:com/selsatec/lsf/test.xml");
	}

	@Test
	public void callsAServiceThroughTheRegistry() throws Exception {
		Lsf lsf = Lsf.getBean("data.lsf");
		assertEquals("remote:remote", lsf.getService(ITestService.class).doth("remote"));
		assertEquals("x:x", lsf.getCustomer().invoker(ITestService.class.getName(), "doth", "x"));
		try {
			lsf.getCustomer().invoker("com.example.INoProvider", "call");
			fail("an interface that no provider registered");
		} catch (LsfException expected) {
		}
	}

	@Test
	public void aProviderRefusesABeanThatIsNotThere() throws Exception {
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

/*
 * Gives subclasses a mock request and response and a bind() that publishes them through
 * RequestContextHolder to code that reads the current request. The @After clears the holder so the
 * next test on the same thread starts unbound. A subclass that replaces request or response must
 * call bind() again for the new pair to be seen.
 */
package com.selsatec.web;

import org.junit.After;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Binds a mock request and response to the thread, as RequestContextFilter does in a container.
 */
public abstract class WebTestSupport {
	protected MockHttpServletRequest request = new MockHttpServletRequest();
	protected MockHttpServletResponse response = new MockHttpServletResponse();

	protected void bind() {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
	}

	@After
	public void unbind() {
		RequestContextHolder.resetRequestAttributes();
	}
}

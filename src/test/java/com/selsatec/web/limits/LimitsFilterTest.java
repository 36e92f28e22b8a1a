/*
 * Checks LimitsFilter's signed limitsid parameter. An id built by limitids for the servlet path
 * lets the filter pass the same request down the chain with canView, canAdd, canEdit and canExp
 * attributes set. An id signed for another path makes FilterLimits throw ServletException.
 */
package com.selsatec.web.limits;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;

public class LimitsFilterTest extends WebTestSupport {

	@Test
	public void signedIdsSetThePermissions() throws Exception {
		request.setServletPath("/car/list.do");
		request.setParameter("limitsid", LimitsFilter.limitids("/car/list.do?x=1", true, false, true, false));
		bind();
		MockFilterChain chain = new MockFilterChain();
		new LimitsFilter().doFilter(request, response, chain);
		assertSame(request, chain.getRequest());
		assertEquals(true, request.getAttribute("canView"));
		assertEquals(false, request.getAttribute("canAdd"));
		assertEquals(true, request.getAttribute("canEdit"));
		assertEquals(12, ((Boolean[]) request.getAttribute("canExp")).length);
		// After filtering, the limits id reads as 5, and the parameter is rewritten into limitid's
		// form for the path without its leading slash or query.
		assertEquals(Integer.valueOf(5), LimitsFilter.getLimits(request).getLimitsId());
		assertEquals(LimitsFilter.limitid("car/list.do", 5), request.getParameter("limitsid"));
	}

	@Test
	public void forgedIdsAreRefused() {
		request.setServletPath("/car/list.do");
		request.setParameter("limitsid", LimitsFilter.limitid("car/other.do", 15));
		bind();
		try {
			LimitsFilter.FilterLimits(request);
			fail("a forged id must be refused");
		} catch (ServletException expected) {
		}
	}
}

/*
 * Looks up the current thread's request attributes on every call, so nothing is cached and the
 * result follows whatever is bound at that moment.
 */
package com.selsatec.xwork;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The request and response of the current thread, as Spring's RequestContextFilter binds them.
 * Both are null when no request is bound.
 */
public class WebContext {

	private static ServletRequestAttributes getAttributes() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// The instanceof check yields null both when nothing is bound and when the bound
		// attributes are not servlet-based.
		return attributes instanceof ServletRequestAttributes ? (ServletRequestAttributes) attributes : null;
	}

	public static HttpServletRequest getServletRequest() {
		ServletRequestAttributes attributes = getAttributes();
		return attributes == null ? null : attributes.getRequest();
	}

	public static HttpServletResponse getServletResponse() {
		ServletRequestAttributes attributes = getAttributes();
		return attributes == null ? null : attributes.getResponse();
	}
}

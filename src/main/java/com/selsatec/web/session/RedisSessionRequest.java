/*
 * Request wrapper that hands out a Redis-backed session proxy instead of the container session.
 */
package com.selsatec.web.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class RedisSessionRequest extends HttpServletRequestWrapper{

	HttpSession httpSession=null;
	
	public RedisSessionRequest(HttpServletRequest request) {
		super(request);
		
	}
	
	public HttpSession getSession(){
		
		// Wraps once per request, so repeated calls return the same proxy and key cache.
		if(httpSession==null)
			httpSession=RedisSessionHandler.getInstance(super.getSession());
			
		return httpSession;
	}
	
	public HttpSession getSession(boolean create){
		
		// With create false, returns null only when neither a proxy nor a container session
		// exists; otherwise it returns the proxy, creating it if needed.
		if(!create && httpSession==null && super.getSession(false)==null)
			return null;
		return getSession();
	}

}

/*
 * Proxy handler that keeps HttpSession attributes in a Redis hash keyed by the LZSESSIONID cookie
 * instead of in the container session. Attribute calls are answered from Redis and return early.
 * invalidate clears the hash and then also reaches the container session, as do all other calls.
 * When the Redis client is not initialized, everything goes straight to the container session.
 */
package com.selsatec.web.session;

import com.selsatec.sql.redis.RedisSupport;
import com.selsatec.web.helper.$;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class RedisSessionHandler implements InvocationHandler
{
	private HttpSession session=null;
	/**
	 * One Redis client shared by all handlers.
	 */
	private static RedisSupport sessionRedis		= $.getRedis("session.redis");
	/**
	 * Fallback lifetime in seconds (3600) when the container session has no positive timeout.
	 */
	private final static int session_max_inactive_interval = 60 * 60;
	/**
	 * Attribute names loaded from Redis once per handler; getAttribute skips Redis for names not
	 * listed.
	 */
	private Set<String> keys=null;
	private String sessionid=null;

	private RedisSessionHandler(HttpSession httpSession)
	{
		session=httpSession;
	}

	/**
	 * Takes the cached id, then the cookie, and otherwise sets a new uppercase UUID cookie. The
	 * result is kept for the handler's lifetime.
	 */
	private String getSessionId(){

		String sessionid = $.or(this.sessionid, $.getCookieValue("LZSESSIONID"));

		if ( $.empty(sessionid) )
		{
			$.setCookie("/", "LZSESSIONID", sessionid = $.uuid().toUpperCase());
		}
		return this.sessionid = sessionid;
	}

	public static HttpSession getInstance( HttpSession httpSession)
	{
		InvocationHandler handler = new RedisSessionHandler(httpSession);
		return (HttpSession)Proxy.newProxyInstance( httpSession.getClass().getClassLoader(),new Class[] { HttpSession.class }, handler);
	}

	public Object invoke( Object proxy, Method method, Object[] args)
			throws Throwable
	{

		if (sessionRedis.initialize)
		{
			Date last = new Date();
			
			// Loaded lazily on the first call, so later calls use this snapshot plus local
			// changes.
			if(keys==null)keys=sessionRedis.getMapKeys(getSessionId());
			
			try
			{

				if ( "setAttribute".equals(method.getName()) )
				{
					// A null value drops the name locally but is still passed to setMap.
					if ( args[1] == null ) // delete
					{
						keys.remove(args[0]+"");
					}
					else
					{
						keys.add(args[0]+"");
					}
					Object result = sessionRedis.setMap(getSessionId(),args[0] + "", args[1]);

					// Every write, read and removal refreshes the hash expiry, so idle sessions
					// expire after the session interval.
					sessionRedis.setMapExpire(getSessionId(),getSessionInterval());

					return result;
				}
				else if ( "getAttribute".equals(method.getName()) )
				{
					
					if(!keys.contains(args[0]+""))return null;
					
					sessionRedis.setMapExpire(getSessionId(),getSessionInterval());

					return sessionRedis.getMap(getSessionId(),args[0] + "");

				}
				else if ( "removeAttribute".equals(method.getName()) )
				{
					keys.remove(args[0]+"");
					
					sessionRedis.deleteMap(getSessionId(),args[0] + "");

					sessionRedis.setMapExpire(getSessionId(),getSessionInterval());

					return null;
				}
				else if ( "getAttributeNames".equals(method.getName()) )
				{
					// Reads names from Redis directly rather than from the local key set.
					return Collections.enumeration(sessionRedis.getMapKeys(getSessionId()));
				}
				else if ( "invalidate".equals(method.getName()) )
				{
					keys.clear();

					sessionRedis.clearMap(getSessionId());
				}

			}
			finally
			{
				// Traces elapsed milliseconds, method name and arguments when the client's debug
				// flag is on.
				if (sessionRedis.debug)
					$.trace((new Date().getTime() - last.getTime()), method.getName(),$.json(args));
			}

		}

		return method.invoke(session, args);
	}

	private int getSessionInterval()
	{
		return  session.getMaxInactiveInterval()>0?
				session.getMaxInactiveInterval():session_max_inactive_interval;
	}
}

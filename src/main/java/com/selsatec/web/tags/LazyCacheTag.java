/*
 * Caches a rendered body under the name attribute for time milliseconds. The cache is in Redis
 * when the static RedisSupport found by setRedis is initialized, and otherwise in static maps that
 * every tag instance shares. doStartTag writes a fresh cached copy and skips the body. Otherwise
 * the body renders, and doAfterBody stores it with a timestamp and writes it out. setRedis must
 * run before any tag starts, since both methods read the Redis client it looks up.
 */
package com.selsatec.web.tags;

import com.selsatec.sql.redis.RedisSupport;
import com.selsatec.web.helper.$;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LazyCacheTag extends BodyTagSupport {
	
	String name;
	/**
	 * Cache lifetime in milliseconds. With the default of 0, no cached copy ever counts as fresh,
	 * so the body renders every time.
	 */
	Long time = 0L;
	String redis;

	private static RedisSupport sessionRedis;
	static Map<String,String> contents = Collections.synchronizedMap(new HashMap<>());
	static Map<String,Date> lasts = Collections.synchronizedMap(new HashMap<>());
	
	@Override
	public synchronized int doStartTag() throws JspException{
		if(sessionRedis.initialize){
			Date now = new Date();
			String sLast = sessionRedis.getValue("HTML.LAST",name);
			Long iLast = $.empty(sLast)?null:Long.parseLong(sLast);
			// Example: with time 60000 and a stored stamp from 30000 ms ago, 30000 < 60000, so the
			// Redis copy is written and the body is skipped. Empty stored HTML falls through to
			// rendering the body again.
			if(iLast!=null&&(now.getTime()-iLast)<time){
				try {
					String redisContent = sessionRedis.getValue("HTML",name);
					if(!$.empty(redisContent)){
						pageContext.getOut().write(redisContent);
						return SKIP_BODY;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			$.trace("重新加载name内容");
		}else{
			Date now = new Date();
			// Without Redis, static maps keep each name's content and time for every instance.
			Date last = lasts.get(name);
			if(last!=null&&(now.getTime()-last.getTime())<time){
				try {
					pageContext.getOut().write(contents.get(name));
					return SKIP_BODY;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			$.trace("重新加载name内容");
			lasts.put(name, new Date());
		}
		return super.doStartTag();
	}

	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String strContent = bodycontent.getString();
        lasts.put(name, new Date());
        if(sessionRedis.initialize){
        	sessionRedis.setValue("HTML.LAST",name,new Date().getTime()+"");
        	sessionRedis.setValue("HTML",name,strContent);
        }else{
        	contents.put(name, strContent);
        }
        try {
			bodycontent.getEnclosingWriter().write(strContent);
			return SKIP_BODY;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return super.doAfterBody();
	}
	
	public void setTime(Long time){
		this.time = time;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setRedis(String redis){
		if(sessionRedis==null)
			sessionRedis = $.getRedis(redis);
		this.redis = redis;
	}
}

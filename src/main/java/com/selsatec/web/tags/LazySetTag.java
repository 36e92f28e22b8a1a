/*
 * Passes the tag body to $.Set under the name attribute. When type is json the body first goes
 * through $.eval, and otherwise the raw string is used. Nothing is written to the page.
 */
package com.selsatec.web.tags;

import com.selsatec.web.helper.$;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LazySetTag extends BodyTagSupport {
	
	String name;
	String type;


	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String strContent = bodycontent.getString();
        
        if($.equals("json", type)){
        	$.Set(name,$.eval(strContent));
        }else{
        	$.Set(name,strContent);
        }
		return SKIP_BODY;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setType(String type){
		this.type = type;
	}
}

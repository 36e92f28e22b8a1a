/*
 * Parses the tag body with Ctrl.fromJsonString and stores the result as the request attribute
 * DEFAULT.CTRL for later use in the same request. The body itself is not written to the page.
 */
package com.selsatec.web.tags;

import com.selsatec.web.util.Ctrl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DefaultCtrlTag extends BodyTagSupport {

	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String strContent = bodycontent.getString();
        
        pageContext.getRequest().setAttribute("DEFAULT.CTRL", Ctrl.fromJsonString(strContent,true));
        
        return SKIP_BODY;
	}

}

/*
 * Base for body tags that reads the finished body as one string and passes it to the subclass's
 * execute. The body itself is not written to the page.
 */
package com.selsatec.web.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public abstract class BodyTag extends BodyTagSupport {

	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String strContent = bodycontent.getString();
        this.execute(strContent);
        return SKIP_BODY;
	}
	
	public abstract void execute(String content);

}

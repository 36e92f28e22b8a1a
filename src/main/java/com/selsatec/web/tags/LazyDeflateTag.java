package com.selsatec.web.tags;

import com.selsatec.web.helper.$;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LazyDeflateTag extends BodyTagSupport {
	
	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        try {
			// The body is replaced by the result of $.deflate. If anything throws, the page fails
			// with the error.
			bodycontent.getEnclosingWriter().write($.deflate(bodycontent.getString()));
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException(e);
		}
        return SKIP_BODY;
	}
}

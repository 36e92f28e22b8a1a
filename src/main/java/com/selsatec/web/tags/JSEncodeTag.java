/*
 * Replaces the tag body with the output of $.JSEncode, passing it the prefix and window
 * attributes. The prefix defaults to F, and window counts as true only when the attribute is
 * exactly the string true.
 */
package com.selsatec.web.tags;

import com.selsatec.web.helper.$;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JSEncodeTag extends BodyTagSupport {
	
	String prefix = "F";
	String window = "false";

	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String jsContent = bodycontent.getString();
        String encodeJs = $.JSEncode(jsContent,prefix,$.equals(window,"true"));
        try {
			bodycontent.getEnclosingWriter().write(encodeJs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return SKIP_BODY;
	}
	
	public void setPrefix(String prefix){
		this.prefix = prefix;
	}
	
	public void setWindow(String window){
		this.window = window;
	}
}

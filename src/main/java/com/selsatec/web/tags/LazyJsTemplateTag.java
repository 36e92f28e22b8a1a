/*
 * Compiles the tag body, a template of literal text and ${...} directives, into a script block
 * that builds a jsHtml string and hands it to document.write. parseJsTemplate first splits the
 * body at each ${...} match into alternating escaped literal and directive pieces. It then turns
 * each piece into a script statement. Literals are appended. if, elseif, else and for open or
 * continue blocks, and the bare ${for} and ${if} close them. ${set ...} assigns on window, and
 * anything else is appended as an expression. The RN flag puts line breaks between the statements.
 */
package com.selsatec.web.tags;

import com.selsatec.web.helper.FileHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LazyJsTemplateTag extends BodyTagSupport {

	Boolean RN = false;

	@Override
	public int doAfterBody() throws JspException {
		BodyContent bodycontent = this.getBodyContent();
        String strContent = bodycontent.getString();
        try {
			bodycontent.getEnclosingWriter().write(parseJsTemplate(strContent));
		} catch (IOException e) {
			e.printStackTrace();
		}
        return SKIP_BODY;
	}

	/**
	 * Prints the script compiled from a JSP file read from a fixed local path.
	 */
	public static void main(String... strings){
		try {
			System.out.println(new LazyJsTemplateTag().parseJsTemplate(FileHelper.readFile("E:\\Project\\JAVA_pro\\Lazy3q项目\\LazyWeb\\WebRoot\\project.jsp")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Turns a template with ${...} directives into a script that builds the HTML and writes it to the document
	public String parseJsTemplate(String jsTemplate) {
		List<String> syntaxs = new ArrayList<String>();

		// Matches from ${ up to the first }, so a directive cannot hold a closing brace of its
		// own.
		String elRegx = "\\$\\{[^\\}]*\\}";

		Pattern pattern = Pattern.compile(elRegx);

		Matcher match = pattern.matcher(jsTemplate);

		int last = 0;
		while (match.find()) {
			int start = match.start();
			int end = match.end();

			String html = jsTemplate.substring(last, start);
			// Literal text goes inside a double-quoted script string, so backslashes, quotes and
			// line breaks are escaped.
			html = html.replace("\\", "\\\\");
			html = html.replace("\"", "\\\"");
			html = html.replace("\n", "\\n");
			html = html.replace("\r", "\\r");
			syntaxs.add(html);

			String code = match.group();
			code = code.replace("\\", "\\\\");
			code = code.replace("\n", "\\n");
			code = code.replace("\r", "\\r");
			syntaxs.add(code);

			last = end;
		}

		String html = jsTemplate.substring(last, jsTemplate.length());
		html = html.replace("\\", "\\\\");
		html = html.replace("\"", "\\\"");
		html = html.replace("\n", "\\n");
		html = html.replace("\r", "\\r");
		syntaxs.add(html);
		
		String N = RN?"\n":"";
		
		int iv = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("<script>" + N);
		sb.append("{" + N);
		sb.append("var jsHtml=\"\";" + N);

		for (String syntax : syntaxs) {
			// The bare ${for} and ${if} closers are matched before the prefix checks. A directive's
			// word is followed by a space, so ${format(x)} is an expression. ${elseif} must be
			// tested before ${else}.
			if (syntax.indexOf("${") == -1) {
				sb.append("jsHtml+=\"" + syntax + "\";" + N);
			} else if (syntax.equals("${for}") || syntax.equals("${if}")) {
				sb.append("}" + N);
			} else if (syntax.indexOf("${if ") == 0) {
				String code = syntax.replace("${if ", "");
				// Example: ${if a>1} becomes if(a>1){.
				code = code.replace("}", "");
				sb.append("if(" + code + "){" + N);
			} else if (syntax.indexOf("${elseif ") == 0) {
				String code = syntax.replace("${elseif ", "");
				code = code.replace("}", "");
				sb.append("}else if(" + code + "){" + N);
			} else if (syntax.equals("${else}") || syntax.indexOf("${else ") == 0) {
				sb.append("}else{" + N);
			} else if (syntax.indexOf("${for ") == 0) {
				String code = syntax.replace("${for ", "");
				code = code.replace("}", "");
				// Example: ${for item:list} declares item from list, and the loop key gets a
				// generated name v0, v1 and so on for each loop. ${for item:list:i} names the key
				// i instead.
				String[] array = code.split("\\:");
				String vName = array.length > 2 ? array[2] : "v" + (iv++);
				sb.append("for(var " + vName + " in " + array[1] + "){\n" + "var "
						+ array[0] + " = " + array[1] + "[" + vName + "];" + N);
			} else if (syntax.indexOf("${set ") == 0) {
				String code = syntax.replace("${set ", "");
				code = code.replace("}", "");
				// Example: ${set a=1} becomes window.a=1;.
				sb.append("window." + code + ";" + N);
			} else {
				String code = syntax.replace("${", "");
				code = code.replace("}", "");
				// An expression that contains ? is treated as its own conditional and appended as
				// is. Any other expression is appended only when it is neither null nor undefined
				// under the loose != test, so ${name} adds nothing for a missing name.
				if (code.indexOf("?") > -1)
					sb.append("jsHtml+=(" + code + ");" + N);
				else
					sb.append("jsHtml+=(" + code + ")!=null?(" + code
							+ "):\"\";" + N);
			}
		}

		sb.append("};" + N);
		sb.append("document.write(jsHtml);" + N);
		sb.append("</script>" + N);

		return sb.toString();
	}
	
	public void setRN(Boolean rn){
		this.RN = rn;
	}
}

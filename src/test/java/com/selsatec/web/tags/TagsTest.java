/*
 * Runs the package's body tags against mock JSP objects and checks what doAfterBody writes or
 * stores. The after helper feeds a body through MockBodyContent into a StringWriter and requires
 * SKIP_BODY. Every case except the fragment cache's start-tag checks goes through that helper.
 */
package com.selsatec.web.tags;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockPageContext;

public class TagsTest extends WebTestSupport {

	private String after(BodyTagSupport tag, String body) throws Exception {
		StringWriter out = new StringWriter();
		tag.setBodyContent(new MockBodyContent(body, response, out));
		assertEquals(BodyTagSupport.SKIP_BODY, tag.doAfterBody());
		return out.toString();
	}

	@Test
	public void jsEncodeHidesTheScriptText() throws Exception {
		JSEncodeTag tag = new JSEncodeTag();
		tag.setPrefix("Q");
		tag.setWindow("true");
		String script = "var 名 = 'a\"b';\nalert(名);";
		String out = after(tag, script);
		assertFalse(out.contains("alert"));
		// The output must be one self-calling function named after the prefix, which hands the
		// script as a string to indirect eval, (0,eval), so the script runs in global scope.
		Matcher m = Pattern.compile("^\\(function Q\\w*\\(s\\)\\{\\(0,eval\\)\\(s\\);\\}\\)\\(\"(.*)\"\\);$").matcher(out);
		assertTrue(out, m.matches());
		StringBuilder decoded = new StringBuilder();
		for (String hex : m.group(1).split("\\\\u"))
			if (!hex.isEmpty())
				decoded.append((char) Integer.parseInt(hex, 16));
		assertEquals(script, decoded.toString());
		assertTrue(after(new JSEncodeTag(), "x()").startsWith("(function F"));
	}

	@Test
	public void deflateInflatesBack() throws Exception {
		String out = after(new LazyDeflateTag(), "<p>压缩</p>");
		// The output is Base64 of a zlib stream of the body's UTF-8 bytes.
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(out)));
		assertEquals("<p>压缩</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void jsTemplateBuildsAScript() throws Exception {
		// ${set} becomes a window global, and ${for u:users} becomes a for-in loop with a numbered
		// index variable, closed by ${for}. ${if}/${elseif}/${else} becomes an if chain closed by
		// a bare ${if}, and other ${expr} values are appended unless null. Literal text, with
		// quotes escaped, is added to jsHtml, which is written once at the end.
		String out = after(new LazyJsTemplateTag(), "${set n=1}${for u:users}\"${u.name}\"${if u.a}A${elseif u.b}B${else}C${if}${for}");
		assertEquals("<script>{var jsHtml=\"\";jsHtml+=\"\";window.n=1;jsHtml+=\"\";for(var v0 in users){\n"
				+ "var u = users[v0];jsHtml+=\"\\\"\";jsHtml+=(u.name)!=null?(u.name):\"\";jsHtml+=\"\\\"\";"
				+ "if(u.a){jsHtml+=\"A\";}else if(u.b){jsHtml+=\"B\";}else{jsHtml+=\"C\";}jsHtml+=\"\";}jsHtml+=\"\";"
				+ "};document.write(jsHtml);</script>", out);
		assertEquals("<script>{var jsHtml=\"\";jsHtml+=\"\";jsHtml+=(format(x))!=null?(format(x)):\"\";jsHtml+=\"\";"
				+ "};document.write(jsHtml);</script>", after(new LazyJsTemplateTag(), "${format(x)}"));
	}

	@Test
	public void setStoresJsonOrText() throws Exception {
		bind();
		LazySetTag tag = new LazySetTag();
		tag.setName("conf");
		tag.setType("json");
		// Type json stores the parsed Map, while a null type stores the raw text under the same
		// name, replacing it.
		after(tag, "{\"a\":[1,2]}");
		assertEquals(2, ((java.util.List) ((Map) request.getAttribute("conf")).get("a")).size());
		tag.setType(null);
		after(tag, "text");
		assertEquals("text", request.getAttribute("conf"));
	}

	@Test
	public void cacheWithoutRedisReusesTheFragmentWithinTime() throws Exception {
		MockPageContext page = new MockPageContext();
		LazyCacheTag tag = new LazyCacheTag();
		tag.setPageContext(page);
		// Even with a redis name that names nothing, the fragment is cached where a later tag
		// without a redis name finds it.
		tag.setRedis("no.such.redis");
		tag.setName("box");
		tag.setTime(60000L);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, tag.doStartTag());
		assertEquals("<b>1</b>", after(tag, "<b>1</b>"));

		MockPageContext page2 = new MockPageContext();
		LazyCacheTag again = new LazyCacheTag();
		again.setPageContext(page2);
		again.setName("box");
		again.setTime(60000L);
		// A tag of the same name within its time writes the cached fragment straight to its own
		// page and skips its body, and time 0 counts as stale.
		assertEquals(BodyTagSupport.SKIP_BODY, again.doStartTag());
		assertEquals("<b>1</b>", ((org.springframework.mock.web.MockHttpServletResponse) page2.getResponse()).getContentAsString());
		again.setTime(0L);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, again.doStartTag());

		// rendering another name does not renew this one's time
		Thread.sleep(30);
		LazyCacheTag other = new LazyCacheTag();
		other.setPageContext(new MockPageContext());
		other.setName("other");
		other.setTime(60000L);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, other.doStartTag());
		// About 30 ms later, a 20 ms time finds box expired even though other was just rendered.
		again.setTime(20L);
		assertEquals(BodyTagSupport.EVAL_BODY_BUFFERED, again.doStartTag());
	}

	@Test
	public void bodyTagHandsTheRenderedBodyToItsSubclass() throws Exception {
		final StringBuilder seen = new StringBuilder();
		BodyTag tag = new BodyTag() {
			public void execute(String content) {
				seen.append(content);
			}
		};
		// BodyTag writes nothing itself; execute receives the rendered body.
		assertEquals("", after(tag, "<p>body</p>"));
		assertEquals("<p>body</p>", seen.toString());
	}

	@Test
	public void defaultCtrlGoesToTheRequest() throws Exception {
		MockPageContext page = new MockPageContext();
		DefaultCtrlTag tag = new DefaultCtrlTag();
		tag.setPageContext(page);
		assertEquals("", after(tag, "{\"title\":\"t\"}"));
		// The body is parsed as Ctrl JSON and stored under DEFAULT.CTRL, with nothing printed.
		assertEquals("t", ((com.selsatec.web.util.Ctrl) page.getRequest().getAttribute("DEFAULT.CTRL")).getTitle());
	}
}

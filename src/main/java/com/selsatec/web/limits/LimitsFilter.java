/*
 * Signs, checks and applies per-page permission bitmasks. A link carries a "limitsid" value of the
 * form mask-hash, where the hash is MD5 of the path, the mask and a secret key. getLimits verifies
 * that value against the servlet path and caches a Limits in the session under that path. Pages
 * reached without the value take their rights from the session entry of the referring page.
 * FilterLimits then turns the mask into request attributes before the rest of the chain runs.
 */
package com.selsatec.web.limits;

import com.selsatec.web.helper.$;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LimitsFilter implements Filter {
	/**
	 * Secret appended to path and mask before hashing; setKey replaces it for every later sign and
	 * check.
	 */
	private static String	key		= "LIMITS_SIGNING_KEY_PLACEHOLDER";
	/**
	 * Single bits above 64; canExp[i] is true when bit exps[i] is set, e.g. mask 384 (256+128)
	 * gives canExp[0] and canExp[1] true.
	 */
	private static Integer[] exps={128,256,512,1024,2048,4096,8192,16384,32768,65536,131072,262144};
	public void doFilter(ServletRequest req, ServletResponse rep, FilterChain filterChain) throws IOException,
			ServletException {

		// Runs before the chain so downstream pages can read the permission attributes.
		FilterLimits((HttpServletRequest) req);

		filterChain.doFilter(req, rep);

	}

	public static void FilterLimits(HttpServletRequest request) throws ServletException {
		
		Limits limits = getLimits(request);
		// Pages reached by referer point back at their source, so the mask always comes from the
		// root, which holds the signed value.
		while (limits != null && limits.referer != null) {
			limits = limits.referer;
		}

		Integer limitsId = limits == null ? null : limits.getLimitsId();

		// With no resolvable limits no attribute is set at all, so pages see them as absent rather
		// than false.
		if(limitsId==null) return;
		// 设置权限
		
		
		request.setAttribute("canView", (limitsId & 1) == 1);
		// Query is granted whenever any limits exist, independent of the mask bits.
		request.setAttribute("canQuery", true);
		request.setAttribute("canAdd", (limitsId & 2) == 2);
		request.setAttribute("canEdit", (limitsId & 4) == 4);
		request.setAttribute("canDel", (limitsId & 8) == 8);
		request.setAttribute("canImport", (limitsId & 16) == 16);
		request.setAttribute("canExport", (limitsId & 32) == 32);
		request.setAttribute("canStats", (limitsId & 64) == 64);
		
		List<Boolean> canExp=new ArrayList<Boolean>();
		for(int i=0;i<exps.length;i++){
			canExp.add((limitsId & exps[i]) == exps[i]);
		}
		
		request.setAttribute("canExp", canExp.toArray(new Boolean[]{}));
		
	}

	/**
	 * Builds a signed value from four flags, e.g. view and edit give mask 5, returned as "5-" plus
	 * MD5 of path + "5" + key.
	 */
	public static String limitids(String url, Boolean view, Boolean add, Boolean edit, Boolean del) {

		// Query string and leading slash are removed so the hashed path matches the servlet path
		// getLimits checks.
		url = url.indexOf("?") > -1 ? url.substring(0, url.indexOf("?")) : url;
		url = url.startsWith("/") ? url.substring(1) : url;

		Integer limitsId = 0;

		if (view)
			limitsId |= 1;
		if (add)
			limitsId |= 2;
		if (edit)
			limitsId |= 4;
		if (del)
			limitsId |= 8;

		if ($.equals($.config("limit.debug"), "true"))
			$.trace(limitsId, "-", url, limitsId, key);

		return limitsId + "-" + new MD5().getMD5ofStr(url + limitsId + key);
	}

	/**
	 * Same signing as limitids, but the caller supplies a ready mask that may include bits above
	 * 8.
	 */
	public static String limitid(String url, Integer limitsId) {

		url = url.indexOf("?") > -1 ? url.substring(0, url.indexOf("?")) : url;
		url = url.startsWith("/") ? url.substring(1) : url;

		return limitsId + "-" + new MD5().getMD5ofStr(url + limitsId + key);
	}

	public static void main(String... strings) {
		System.out.println(new MD5().getMD5ofStr("system/sys/variable.do" + 15 + key));
	}

	/**
	 * Resolves the Limits for the current request, either from a signed "limitsid" parameter or
	 * from the session.
	 */
	public static Limits getLimits(HttpServletRequest request) throws ServletException {
		HttpSession session = request.getSession();

		String strUrl = request.getServletPath();

		strUrl = strUrl.startsWith("/") ? strUrl.substring(1) : strUrl;

		String strlimitsId = $.getString("limitsid");

		if (strlimitsId == null || strlimitsId.trim().equals("")) {

			// Cached entries, whether signed or inherited, are reused without checking the referer
			// again.
			Limits limits = (Limits) session.getAttribute(strUrl);

			if (limits != null) {
				return limits;
			}

			String strReferer = request.getHeader("Referer");

			if (strReferer == null) {
				return null;
			}

			strReferer = strReferer.substring(0, strReferer.indexOf("?") == -1 ? strReferer.length() : strReferer
					.indexOf("?"));

			strReferer = strReferer.substring(strReferer.indexOf("//") + 2);

			String contextPath = request.getContextPath() + "/";

			strReferer = strReferer.substring(strReferer.indexOf(contextPath) + contextPath.length());

			strUrl = strUrl.startsWith("/") ? strUrl.substring(1) : strUrl;

			limits = (Limits) session.getAttribute(strReferer);

			if (limits == null)
				return null;

			// Records the current path as pointing at the referer's Limits so later visits find it
			// without a Referer header.
			Limits selfLimits = new Limits();

			selfLimits.setUrl(strUrl);

			selfLimits.setReferer(limits);

			session.setAttribute(strUrl, selfLimits);

			// Returns the referer's Limits, not the new entry; FilterLimits walks to the root
			// anyway.
			return limits;

		}

		// Exactly one dash is expected; otherwise the request fails with a ServletException.
		String[] array = strlimitsId.split("-");

		if (array.length != 2) {
			throw new ServletException("limitsid 参数错误...");
		}

		// A non-numeric mask makes parseInt throw NumberFormatException.
		Integer limitsId = Integer.parseInt(array[0]);

		if ($.equals($.config("limit.debug"), "true"))
			$.trace(limitsId, "-", strUrl, limitsId, key);

		// The hash must match the servlet path being served, so a value signed for one page is
		// rejected on another.
		if (!new MD5().getMD5ofStr(strUrl + limitsId + key).equals(array[1])) {
			throw new ServletException("limitsid 参数验证失败...");
		}

		Limits limits = new Limits();

		limits.setUrl(strUrl);

		limits.setLimitsId(limitsId);

		// Overwrites any inherited entry for this path with the verified mask.
		session.setAttribute(strUrl, limits);

		return limits;

	}

	public static void setKey(String key) {
		LimitsFilter.key = key;
	}

}

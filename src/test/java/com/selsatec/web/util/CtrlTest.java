/*
 * Checks how Ctrl and ControllerHelper resolve page settings. A Ctrl parsed from JSON takes the
 * values it lacks, such as title, from the DEFAULT.CTRL request attribute. Its can* flags come out
 * false here whenever the request attribute, the default or the Ctrl itself gives false, or when
 * no request is bound. ControllerHelper answers the same questions from a plain Map, falling back
 * to the passed default, or true, when the map is null.
 */
package com.selsatec.web.util;

import static org.junit.Assert.*;

import com.selsatec.web.helper.$;
import com.selsatec.web.helper.ControllerHelper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CtrlTest {

	@After
	public void unbind() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void resolvesAgainstTheDefaultCtrlAndTheRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
		request.setAttribute("canView", true);
		request.setAttribute("canAdd", true);
		request.setAttribute("canEdit", false);
		request.setAttribute("DEFAULT.CTRL", Ctrl.fromJsonString("{\"title\":\"T\",\"canAdd\":false,\"visible\":true}", true));
		// Parsing with true also leaves the Ctrl in the request under CTRL.
		assertNotNull(request.getAttribute("CTRL"));

		Ctrl ctrl = Ctrl.fromJsonString("{\"action\":\"a.do\",\"canEdit\":true,\"editables\":\"x, y\","
				+ "\"fields\":{\"z\":{\"visible\":false,\"defaultValue\":7}}}", false);
		assertEquals("T", ctrl.getTitle());
		assertEquals("a.do", ctrl.getAction());
		assertTrue(ctrl.getCanView());
		assertFalse(ctrl.getCanAdd());
		assertFalse(ctrl.getCanEdit());
		// editables is split on commas with spaces trimmed. z, named only under fields, gets no
		// editable entry, and x inherits visible true from the default.
		assertEquals(true, ctrl.e.get("y"));
		assertNull(ctrl.e.get("z"));
		assertEquals(false, ctrl.v.get("z"));
		assertEquals(true, ctrl.v.get("x"));
		assertEquals(11, ctrl.getCanExp().length);
		assertFalse(ctrl.getCanExp()[0]);

		class Bean {
			Integer z;
		}
		Bean bean = new Bean();
		// The bean's z field is filled from the defaultValue given for z, arriving as Integer 7.
		ctrl.setObjectDefaultValue(bean);
		assertEquals(Integer.valueOf(7), bean.z);
		assertNull(Ctrl.fromJsonString("", false));
	}

	@Test
	public void controllerHelperResolution() {
		Map controller = $.eval("{\"editable\":false,\"fields\":{\"a\":{\"editable\":true}},\"canDel\":false}");
		// A field's own editable entry beats the map-wide false, and for b the map-wide false
		// beats the passed true.
		assertTrue(ControllerHelper.editable(controller, "a", null));
		assertFalse(ControllerHelper.editable(controller, "b", true));
		assertNull(ControllerHelper.visible(controller, "a", null));
		assertTrue(ControllerHelper.visible(null, "a", true));
		assertFalse((Boolean) ControllerHelper.permission(controller, "canDel"));
		// With no map, permissions default to true and canExp to a list of 13.
		assertTrue((Boolean) ControllerHelper.permission(null, "canAdd"));
		assertEquals(13, ((List) ControllerHelper.permission(null, "canExp")).size());
		assertFalse(ControllerHelper.get(null, "x"));
		assertTrue(ControllerHelper.get(controller, "x"));
		// without a bound request the Ctrl getters read no attributes
		assertFalse(Ctrl.fromJsonString("{\"canView\":true}", false).getCanView());
		// unset flags with no default Ctrl count as false
		Ctrl unset = Ctrl.fromJsonString("{\"title\":\"t\"}", false);
		assertFalse(unset.getCanView());
		assertFalse(unset.getCanExp()[0]);
	}
}

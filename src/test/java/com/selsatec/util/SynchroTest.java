/*
 * Writes small files under target/synchro, points the static path fields of Cssynchro and
 * CcclubsMapSynchro at them, and runs each one once. Cssynchro.merge joins the listed js and css
 * files into one bundle each inside src, then copies src to every target, skipping js/imqtt.
 * CcclubsMapSynchro copies one folder to several targets, skipping .svn and any file whose length
 * already matches. The static fields are shared state, so each test sets them just before its run.
 */
package com.selsatec.util;

import static org.junit.Assert.*;

import com.selsatec.web.helper.FileHelper;

import java.io.File;

import org.junit.Test;

public class SynchroTest {
	// relative, as the mains' Windows paths are on Linux
	static final String DIR = "target/synchro";

	@Test
	public void mergesBundlesAndSyncsTargets() throws Exception {
		FileHelper.writeFile(DIR + "/res/a.js", "  var a;  ", "UTF-8");
		FileHelper.writeFile(DIR + "/res/b.js", "var 乙;", "UTF-8");
		FileHelper.writeFile(DIR + "/res/a.css", "a{}", "UTF-8");
		FileHelper.writeFile(DIR + "/admin/js/imqtt/skip.js", "skip", "UTF-8");
		FileHelper.writeFile(DIR + "/admin/fonts/f.ttf", "font", "UTF-8");
		Cssynchro.jss = new String[] { DIR + "/res/a.js", DIR + "/res/b.js" };
		Cssynchro.css = new String[] { DIR + "/res/a.css" };
		Cssynchro.toJs = DIR + "/admin/js/lib.m.js";
		Cssynchro.toCss = DIR + "/admin/css/style.m.css";
		Cssynchro.src = DIR + "/admin";
		Cssynchro.targets = new String[] { DIR + "/t1", DIR + "/t2" };
		// Each source is trimmed and followed by three newlines, so "  var a;  " becomes "var
		// a;\n\n\n".
		Cssynchro.merge();

		assertEquals("var a;\n\n\nvar 乙;\n\n\n", FileHelper.readFile(DIR + "/admin/js/lib.m.js"));
		assertEquals("a{}\n\n\n", FileHelper.readFile(DIR + "/t2/css/style.m.css"));
		assertEquals("var a;\n\n\nvar 乙;\n\n\n", FileHelper.readFile(DIR + "/t1/js/lib.m.js"));
		assertEquals("font", FileHelper.readFile(DIR + "/t1/fonts/f.ttf"));
		assertFalse(new File(DIR + "/t1/js/imqtt/skip.js").exists());
		// lasts keeps an entry for each merged source path.
		assertNotNull(Cssynchro.lasts.get(DIR + "/res/b.js"));
	}

	@Test
	public void mirrorsAFolder() throws Exception {
		FileHelper.writeFile(DIR + "/map/a.js", "a", "UTF-8");
		FileHelper.writeFile(DIR + "/map/sub/b.js", "b", "UTF-8");
		FileHelper.writeFile(DIR + "/map/.svn/entries", "svn", "UTF-8");
		// "same size" differs in length from "a", so m2/a.js is overwritten; "x" has the same
		// length as "b", so m2/sub/b.js is kept.
		FileHelper.writeFile(DIR + "/m2/a.js", "same size", "UTF-8");
		FileHelper.writeFile(DIR + "/m2/sub/b.js", "x", "UTF-8");
		CcclubsMapSynchro.src = DIR + "/map";
		CcclubsMapSynchro.targets = new String[] { DIR + "/m1", DIR + "/m2" };
		CcclubsMapSynchro.main(new String[0]);
		assertEquals("b", FileHelper.readFile(DIR + "/m1/sub/b.js"));
		assertEquals("a", FileHelper.readFile(DIR + "/m2/a.js"));
		// same length: left as it is
		assertEquals("x", FileHelper.readFile(DIR + "/m2/sub/b.js"));
		assertFalse(new File(DIR + "/m1/.svn").exists());
	}
}

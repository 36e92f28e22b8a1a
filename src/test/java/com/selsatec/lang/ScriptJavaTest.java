/*
 * Compiles a short script with ScriptJava, runs it, checks that an unchanged script is not
 * compiled again while a changed one is, and that compile errors come back as exceptions.
 */
package com.selsatec.lang;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * Runs javac through the JAVA_HOME setting (stubs/jdk8, the JDK 8 javac stand-in).
 */
public class ScriptJavaTest {

	@Test
	public void compilesRunsCachesAndReportsErrors() throws Exception {
		final URL classes = new File("target/classes").toURI().toURL();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0]) {
			// as a web app's class loader answers with WEB-INF/classes
			public URL getResource(String name) {
				// The compiled script is expected under target/classes, the folder this loader
				// returns for the root resource.
				return name.equals("/") ? classes : super.getResource(name);
			}
		});
		// The code spreads one statement over two lines, declares a variable without a value and
		// uses objects[0], the argument given to execute.
		String code = "int count = 2;\nString text = \"x\"\n\t+ count;\nString later;\nlater = text;\nreturn later + objects[0];";
		ScriptJava script = ScriptJava.create("Demo", code, new String[] { "java.util.Date" });
		assertEquals("x2y", script.execute("y"));
		assertEquals(2, script.getVariables().get("count"));
		assertEquals("x2", script.getVariables().get("text"));

		File compiled = new File("target/classes/scripts/Demo.class");
		long modified = compiled.lastModified();
		// Waiting over a second lets a recompile show as a changed modification time even at
		// one-second resolution.
		Thread.sleep(1100);
		ScriptJava again = ScriptJava.create("Demo", code, null);
		assertSame(script.getClass(), again.getClass());
		assertEquals(modified, compiled.lastModified());

		assertEquals(3, ScriptJava.execute("Demo", "return 3;", null));
		assertNotSame(script.getClass(), ScriptJava.create("Demo", "return 3;", null).getClass());

		try {
			ScriptJava.create("Broken", "return nothing;", null);
			fail("a compile error is thrown");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("cannot find symbol"));
		}
	}
}

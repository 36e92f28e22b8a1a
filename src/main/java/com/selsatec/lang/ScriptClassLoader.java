/*
 * Reads a compiled class file from disk and defines it, with ScriptJava's own loader as parent so
 * script code can see the classes that loader sees.
 */
package com.selsatec.lang;

import java.io.File;
import java.nio.file.Files;

/**
 * Loads a compiled script from its .class file under root. A new loader is made for each compile,
 * so a changed script is defined afresh.
 */
public class ScriptClassLoader extends ClassLoader {
	String root;

	public ScriptClassLoader(String root) {
		super(ScriptJava.class.getClassLoader());
		this.root = root;
	}

	public Class getClass(String className) throws Exception {
		// A name such as scripts.Demo maps to root/scripts/Demo.class.
		byte[] bytes = Files.readAllBytes(new File(root, className.replace('.', File.separatorChar) + ".class").toPath());
		return defineClass(className, bytes, 0, bytes.length);
	}
}

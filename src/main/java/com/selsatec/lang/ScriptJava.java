/*
 * Compiles a Java snippet into a ScriptJava subclass at runtime. create fills the bundled
 * ScriptJava template with package, imports, class name, rewritten code and the code's hash id. It
 * writes the source under the classpath root, runs javac and loads the class through a
 * ScriptClassLoader. Compiled classes are cached per name in a static map and reused while their
 * id still matches the code's hash. getVarNames first rewrites the code so that assigned
 * declarations are also put into the variables map.
 */
package com.selsatec.lang;

import com.selsatec.web.helper.$;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScriptJava {
	/**
	 * create compares this with the hash of the requested code; a match lets the cached class be
	 * reused.
	 */
	public abstract Integer getId();

	private Map<String, Object> variables = new HashMap<String, Object>();

	public Map<String, Object> getVariables() {
		return this.variables;
	}

	public abstract Object execute(Object... objects);

	public static Object execute(String classname, String javaCode, String[] imports, Object... objects) throws Exception {
		ScriptJava script = create(classname, javaCode, imports);
		return script.execute(objects);
	}

	private static Map<String, Class> scriptclasses = new HashMap<String, Class>();

	/**
	 * Compiler path built from $.or over the JAVA_HOME config value and the JAVA_HOME environment
	 * variable, then bin, then javac.exe on Windows or javac elsewhere.
	 */
	private static String javac = ($.or($.config("JAVA_HOME"), System.getenv("JAVA_HOME"))) + File.separator + "bin" + File.separator + (System.getProperties().getProperty("os.name").toLowerCase().startsWith("win") ? "javac.exe" : "javac");

	public static ScriptJava create(String classname, String javacode, String[] imports) throws Exception {
		Integer id = javacode.hashCode();
		Class scriptClass = scriptclasses.get(classname);
		if (scriptClass != null) {
			// Each call gets a fresh instance, so the variables map is not shared between calls
			// even when the class is cached.
			ScriptJava scriptJava = (ScriptJava) scriptClass.newInstance();
			if (scriptJava.getId().intValue() == id.intValue())
				return scriptJava;
		}
		String className = "scripts." + classname;
		String filePath = className.replace('.', File.separatorChar);
		// The classpath root is URL-decoded so escapes such as %20 become real path characters;
		// the source file is written beneath it under scripts.
		String root = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource("/").getPath(), "UTF-8");
		String lib = new File(root).getParentFile().getAbsolutePath() + File.separator + "lib";
		// A non-empty lib config value overrides the default lib folder beside the root, which is
		// passed to javac as -extdirs.
		if (!$.empty($.config("lib")))
			lib = $.config("lib");
		String javaCode = $.trim(javacode);
		javaCode = getVarNames(javaCode);

		String strImports = "";
		if (imports != null)
			for (String importName : imports)
				strImports += "import " + importName + ";\r\n";
		String template = $.readFile(ScriptJava.class.getResourceAsStream("ScriptJava"), "UTF-8");
		template = template.replace("{package}", className.substring(0, className.lastIndexOf(".")));
		template = template.replace("{import}", strImports);
		template = template.replace("{class}", className.substring(className.lastIndexOf(".") + 1));
		template = template.replace("{code}", javaCode);
		template = template.replace("{id}", String.valueOf(id));
		$.writeFile(root + filePath + ".java", template, "UTF-8");
		String[] command = new String[]{javac, "-encoding", "UTF-8", "-classpath", root, "-extdirs", lib, root + filePath + ".java"};
		String strOrder = "\"" + javac + "\" -encoding UTF-8 -classpath \"" + root + "\" -extdirs \"" + lib + "\" \"" + root + filePath + ".java\"";
		System.out.println(strOrder);
		Process process = Runtime.getRuntime().exec(command);
		InputStream input = process.getErrorStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String strLine;
		String strError = "";
		// stderr is drained before waitFor; any text there, warnings included, is thrown as the
		// compile error.
		while ((strLine = reader.readLine()) != null)
			strError += "\r\n" + strLine;
		reader.close();
		process.waitFor();
		if (!$.empty(strError))
			throw new Exception(strError);
		ScriptClassLoader classLoader = new ScriptClassLoader(root);
		Class clazz = classLoader.getClass(className);
		scriptclasses.put(classname, clazz);
		ScriptJava scriptJava = (ScriptJava) clazz.newInstance();
		return scriptJava;
	}

	/**
	 * 在每个变量声明行之后插入代码，把该变量登记到getVariables()中
	 */
	private static String getVarNames(final String javaCode) {
		// Groups are 1 indentation, 2 type, 3 an optional single generic argument, 4 spacing, 5
		// the name, followed by whitespace, '=', '|' or ';'. E.g. "  int n = 3;" yields "  ",
		// "int" and "n".
		Matcher match = Pattern.compile("^([\\s]{0,})([$_a-zA-Z][$_a-zA-Z0-9\\.]{0,})(<[$_a-zA-Z][$_a-zA-Z0-9]{0,}>)?([\\s]{1,})([$_a-zA-Z][$_a-zA-Z0-9]{0,})[\\s|=|;][\\s\\S]*?$", Pattern.MULTILINE).matcher(javaCode);
		// A match whose type or name is one of these keywords, as in "return value;", is not
		// treated as a declaration.
		String key = "return|public|abstract|assert|break|case|catch|const|continue|default|do|else|enum|extends|final|finally|for|if|implements|import|instanceof|interface|native|new|package|private|protected|public|return|static|strictfp|super|switch|synchronized|this|throw|throws|transient|try|void|volatile|while";
		String word = "byte|char|double|float|int|long|short";
		String convertString = "";
		int last = 0;
		Matcher close = Pattern.compile(";[ \\t]*$", Pattern.MULTILINE).matcher(javaCode);
		while (match.find()) {
			// a line inside a declaration already copied
			if (match.start() < last)
				continue;
			String vBlank= match.group(1);
			String vType= match.group(2);
			String vName= match.group(5);
			// Text between matches is copied unchanged. A declaration line without ';' is copied up to
			// the line that ends the statement, and a variable is registered only when it is assigned.
			convertString += javaCode.substring(last, match.start(1));
			int end = match.end(0);
			if (match.group().indexOf(";") < 0 && close.find(end))
				end = close.end();
			convertString += javaCode.substring(match.start(1), end);
			// Only declarations followed by '=' are registered: "int n = 3;" gains a line putting
			// "n" into the variables map, while "String s;" does not.
			if (!Pattern.matches(key, vType) && !Pattern.matches(key, vName) && !Pattern.matches(word, vName) && javaCode.substring(match.end(5), end).trim().startsWith("=")) {
				convertString += "\r\n" + vBlank +"super.getVariables().put(\"" + vName + "\"," + vName + ");";
			}
			last = end;
		}
		convertString += javaCode.substring(last, javaCode.length());
		return convertString;
	}


	public static void main(String ... strings)throws  Exception{
		System.out.println(getVarNames($.readFile("f://9.txt")));


	}
}

/*
 * Builds one JavaScript bundle and one CSS bundle by concatenating fixed lists of source files,
 * then copies the css, js and fonts folders of a source web directory to many target directories.
 * main starts a thread that loops forever. On the first pass, or whenever a source file's
 * modification time differs from the recorded one, it calls merge. merge rewrites both bundles,
 * records the times and then calls sync. Both bundle outputs lie inside the source web directory,
 * so sync carries them to the targets as well.
 */
package com.selsatec.util;

import com.selsatec.web.helper.$;
import com.selsatec.web.helper.FileHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Cssynchro {
	static String jss[] = {
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/pako.min.js",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/jquery-3.1.0.min.js",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/jquery.easing.js",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/mui.min.js",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/mui.picker.min.js",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/js/def.lib.js"
	};
	static String toJs = "E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/WebRoot/admin/js/lib.m.js";
	static String css[] = {
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/css/mui.min.css",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/css/mui.picker.min.css",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/css/iconfont.css",
			"E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/resource/m/css/def.style.css"
	};
	static String toCss = "E:/project/java_pro/Lazy3q项目/"+"selsatec.2.1/WebRoot/admin/css/style.m.css";
	/**
	 * Maps each source path to the lastModified value read by the last merge. It is empty until
	 * the first merge, and the loop treats that as a reason to merge at once.
	 */
	static Map<String, Long> lasts = new HashMap<String, Long>();
	public static void main(String[] args) throws Exception {
		// poll the source files once a second and re-merge when any of them changed
		new Thread() {
			public void run() {
				while (true) {					
					try {
						if(lasts.isEmpty()) {
							merge();
						}else {
							new Object() {
								public void execute() throws Exception {
									for (String filename : jss) {
										// A missing entry, for example after a merge that failed
										// partway, or any differing time triggers a merge. A time
										// that moves backwards counts too. Returning after the
										// first hit is enough because merge rereads every file.
										if(lasts.get(filename)==null || new File(filename).lastModified()!=lasts.get(filename)) {
											merge();
											return;
										}
									}
									for (String filename : css) {
										if(lasts.get(filename)==null || new File(filename).lastModified()!=lasts.get(filename)) {
											 merge();
											return;
										}
									}
								}
							}.execute();
						}
					} catch (Exception e) {
						// An exception is only printed, so one failed pass does not stop the
						// polling loop.
						e.printStackTrace();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			};
		}.start();
	}
	
	/**
	 * Files are appended in array order, each followed by three newlines. JavaScript sources are
	 * trimmed first and CSS sources are not. Each timestamp is recorded right after that file is
	 * read.
	 */
	protected static void merge() throws Exception {
		$.trace("合并文件................");
		String strJs = "";
		for (String filename : jss) {
			strJs += $.trim($.readFile(filename))+"\n\n\n";
			lasts.put(filename,new File(filename).lastModified());
		}
		$.writeFile(toJs,strJs,"UTF-8");
		String strCss = "";
		for (String filename : css) {
			strCss += $.readFile(filename)+"\n\n\n";
			lasts.put(filename,new File(filename).lastModified());
		}
		$.writeFile(toCss, strCss,"UTF-8");
		// sync runs only after both bundles are written, so the copied bundles are current.
		sync();
	}

	static String src = "E:/project/java_pro/"+"Lazy3q项目/selsatec.2.1/WebRoot/admin";
	static String[] targets = new String[] {
		"E:/project/java_pro/UCMIS/ucmis/WebRoot/admin",
		
		"E:/project/java_pro/车厘子项目/ccclubs-5.0/WebRoot/admin",
		"E:/project/java_pro/车厘子项目/ccclubs-5.1/WebRoot/admin",
		"E:/project/java_pro/车厘子项目/ccclubs-5.1/WebRoot/unit",
		"E:/project/java_pro/车厘子项目/ccclubs-5.1/WebRoot/user",
		
		"E:/project/java_pro/车厘子项目/ccclubs-data-1.0/WebRoot/admin",
		
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2p4s",
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2pcl",
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2pco",
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2plm",
		
		"E:/project/java_pro/车厘子项目/ccclubs-4.0/WebRoot/admin",
		
		"E:/project/java_pro/UCMIS/think/WebRoot/admin",
		"E:/documents/参考资料/plugins/selsatec-plug.3.0/src/selsatec/resource/web",
		"E:/project/java_pro/车厘子项目/ccclubs-map/",
	};
	
    /**
     * Entries are matched as substrings of the relative path. For example, "/js/imqtt/a.js"
     * contains "js/imqtt/", so that whole folder is never copied.
     */
    static Set<String> nots = new HashSet<String>();
    
    static {
    	nots.add("js/define.js");
    	nots.add("js/evnetmap.js");
    	nots.add("js/selsatec.mi.js");
    	nots.add("js/imqtt/");
    }
    
	public static void sync() {
		// Only these three subfolders of src are synchronised, and anything else under src is left
		// alone.
		for (String forder : new String[]{"css","js","fonts"}) {
			new Object() {
				public void copy(File file) {
					if(file.isDirectory()) {
						if(file.getName().equals(".svn")) {
							return;
						}
						for (File _file : file.listFiles()) {
							copy(_file);
						}
					}else {
						String relative = file.getPath().replace("\\","/").replace("//", "/").replace(src, "");
						// skip excluded paths
						for (String not : nots) {
							if(relative.indexOf(not)>-1) {
								return;
							}
						}
						for (String target : targets) {
							String targetPath = target+relative;
							// A copy happens when the target is missing, differs in size, or is
							// older than the source.
							if(!new File(targetPath).exists() || new File(targetPath).length()!=file.length() || new File(targetPath).lastModified()<file.lastModified()) {
								System.out.println("拷贝文件:"+targetPath);
								try {
									FileHelper.copyFile(file.getAbsolutePath(), targetPath);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}.copy(new File(src+"/"+forder));
		}
	}
}

/*
 * Copies one fixed source directory tree into several fixed target directories. A recursive
 * anonymous copy walks the source and skips any directory named .svn. For each file it works out
 * the path relative to the source and places the file at that path under every target.
 */
package com.selsatec.util;

import com.selsatec.web.helper.$;
import com.selsatec.web.helper.FileHelper;

import java.io.File;

public class CcclubsMapSynchro {

	static String src = "E:/project/java_pro/"+"车厘子项目/ccclubs-data-1.0/WebRoot/admin/js/ccclubsmap";
	static String[] targets = new String[] {
		"E:/project/java_pro/车厘子项目/ccclubs-5.0/WebRoot/admin/js/ccclubsmap",
		"E:/project/java_pro/车厘子项目/ccclubs-5.1/WebRoot/admin/js/ccclubsmap",
		"E:/project/java_pro/车厘子项目/ccclubs-5.1/WebRoot/unit/js/ccclubsmap",
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2pco/js/ccclubsmap",
		"E:/project/java_pro/车厘子项目/iccclubs-5.0/WebRoot/p2plm/js/ccclubsmap",
		"E:/project/java_pro/车厘子项目/ccclubs-4.0/WebRoot/admin/js/ccclubsmap"
	};
	public static void main(String[] args) {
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
					// Backslashes become forward slashes and doubled slashes collapse before the
					// src prefix is removed. For example, src plus "/a/b.js" yields "/a/b.js",
					// which is then appended to each target.
					String relative = file.getPath().replace("\\","/").replace("//", "/").replace(src, "");
					for (String target : targets) {
						String targetPath = target+relative;
						$.trace(new File(targetPath).exists(),new File(targetPath).length(),file.length(),targetPath);
						// copy only when the target is missing or differs in size
						if(!new File(targetPath).exists() || new File(targetPath).length()!=file.length()) {
							$.trace("拷贝文件",file.getAbsolutePath(),targetPath);
							try {
								// A failure is printed and the loop goes on with the next target.
								FileHelper.copyFile(file.getAbsolutePath(), targetPath);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}.copy(new File(src));
	}

}

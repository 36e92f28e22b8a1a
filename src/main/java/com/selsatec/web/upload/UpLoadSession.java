/*
 * Keeps upload progress records shared by all requests: a map finds them by task, and a list keeps
 * them in insertion order for expiry.
 */
package com.selsatec.web.upload;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpLoadSession {
	static List<UpLoadProgress> prolist = new ArrayList<UpLoadProgress>();
	static Map<String, UpLoadProgress> promap = new HashMap<String, UpLoadProgress>();

	public static synchronized UpLoadProgress get(String task) {
		return promap.get(task);
	}

	/**
	 * A null progress removes the task's record. Otherwise it registers the record and drops at
	 * most the single oldest one, and only if it started over an hour (3600*1000 ms) ago.
	 */
	public static synchronized void put(String task, UpLoadProgress progress) {
		if (progress == null) {
			UpLoadProgress p = promap.get(task);
			if (p != null) {
				prolist.remove(p);
				promap.remove(task);
			}
			return;
		} else {
			progress.setTask(task);
			promap.put(task, progress);
			prolist.add(progress);
			UpLoadProgress historyProgress = prolist.get(0);
			Date now = new Date();
			long howlong = now.getTime() - historyProgress.getStart().getTime();
			if (howlong > 3600 * 1000) {
				promap.remove(historyProgress.getTask());
				prolist.remove(0);
			}
			return;
		}
	}
}

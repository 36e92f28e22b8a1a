/*
 * Holds the state of one upload: commons-fileupload calls update as bytes arrive, and the other
 * fields are filled through setters for reporting and for where the file goes.
 */
package com.selsatec.web.upload;

import com.selsatec.web.helper.WebHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.fileupload.ProgressListener;

/**
 * 上传进度，由ServletFileUpload更新已读字节
 */
public class UpLoadProgress implements ProgressListener {
	Date start = new Date();
	String task, path, url, error;
	Integer width, height;
	long length, read;
	Boolean complete = false;

	@Override
	public void update(long pBytesRead, long pContentLength, int pItems) {
		// Only the byte count is kept; the content length passed here is ignored, so length holds
		// only what setLength stores.
		this.read = pBytesRead;
	}

	/**
	 * Gives the file a new name in the same folder, for path and url alike, so an edit writes a
	 * new file.
	 */
	public void resetNames() {
		// Digits are not pattern letters, so the random number is copied in literally: at
		// 10:05:07.123 with 42 the name is 10050712342 plus the old extension; path must contain a
		// dot.
		String name = new SimpleDateFormat("HHmmssS" + WebHelper.rand(999)).format(new Date())
				+ path.substring(path.lastIndexOf("."));
		// Only the part after the last slash changes; with no slash the whole value becomes the
		// new name.
		path = path.substring(0, path.lastIndexOf("/") + 1) + name;
		url = url.substring(0, url.lastIndexOf("/") + 1) + name;
	}

	public Date getStart() {
		return start;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getRead() {
		return read;
	}

	public Boolean getComplete() {
		return complete;
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}
}

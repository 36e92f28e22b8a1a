/*
 * A mutable width and height pair; both are Integer and stay null until set.
 */
package com.selsatec.web.upload.editor;

/**
 * 图片尺寸
 */
public class ImageDim {
	Integer width, height;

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
}

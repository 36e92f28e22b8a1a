/*
 * Wraps JMagick for a few file-to-file edits: each public method reads its inputs, changes them in
 * memory and saves through write, which sets the output name and writes with a fresh ImageInfo.
 * watermark does the geometry itself, scaling and optionally rotating the mark and then placing it
 * with position. thumb is handed to the upload editor's ImageEditor.
 */
package com.selsatec.util.image.jmagick;

import java.awt.Dimension;
import java.awt.Rectangle;

import magick.ColorspaceType;
import magick.CompositeOperator;
import magick.ImageInfo;
import magick.MagickImage;

import org.apache.log4j.Logger;

/**
 * Image scripts on JMagick: blank canvases, watermarks, gray, GIF. Each method logs any failure and
 * reports it through its return value.
 */
public class ImageEditor {

	static {
		// Set in the static initializer so the property is in place before any method of this
		// class first uses a JMagick class.
		System.setProperty("jmagick.systemclassloader", "no");
	}

	/**
	 * A blank, fully transparent image.
	 */
	public static Boolean create(String path, int width, int height) {
		try {
			MagickImage image = new MagickImage();
			// A new byte array is all zeros, so every pixel has zero alpha; width times height
			// times 4 must fit in an int.
			image.constituteImage(width, height, "RGBA", new byte[width * height * 4]);
			return write(image, path);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}

	/**
	 * Scales mark to width x height, rotates it by rotate degrees about its centre (keeping the
	 * centre width x height), and draws it over src. align is "H|V" with H one of LEFT, CENTER,
	 * RIGHT and V one of TOP, CENTER, BOTTOM (a missing part is LEFT or TOP); x and y are offsets
	 * from that edge.
	 */
	public static Boolean watermark(String src, String mark, String out, int width, int height, int x, int y, String align, double rotate) {
		try {
			MagickImage image = new MagickImage(new ImageInfo(src));
			MagickImage markImage = new MagickImage(new ImageInfo(mark)).scaleImage(width, height);
			if (rotate != 0) {
				MagickImage rotated = markImage.rotateImage(rotate);
				Dimension dim = rotated.getDimension();
				// Rotation enlarges the bounding box, so the centre width x height is cut back
				// out: a 45-degree turn of a 100x50 mark gives about 106x106, cropped from (3,
				// 28).
				markImage = rotated.cropImage(new Rectangle((dim.width - width) / 2, (dim.height - height) / 2, width, height));
			}
			Dimension dim = image.getDimension();
			// Appending a bar and splitting with limit -1 always yields at least two parts:
			// "CENTER" becomes ["CENTER", ""], and the empty vertical part falls to the top.
			String[] aligns = (align + "|").split("\\|", -1);
			image.compositeImage(CompositeOperator.OverCompositeOp, markImage,
					position(aligns[0], dim.width - width, x), position(aligns[1], dim.height - height, y));
			return write(image, out);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}

	public static Boolean watermark(String src, String mark, String out, int width, int height, String align) {
		return watermark(src, mark, out, width, height, 0, 0, align, 0);
	}

	private static int position(String align, int space, int offset) {
		// space is the room the mark leaves free: on an 800-wide image with a 200-wide mark,
		// CENTER with offset 10 gives 310 and RIGHT gives 590.
		if (align.equals("CENTER"))
			return space / 2 + offset;
		if (align.equals("RIGHT") || align.equals("BOTTOM"))
			return space - offset;
		return offset;
	}

	public static Boolean thumb(String src, Integer cx, Integer cy, String out) {
		return com.selsatec.web.upload.editor.ImageEditor.thumb(src, cx, cy, out);
	}

	public static Boolean gray(String src, String out) {
		try {
			MagickImage image = new MagickImage(new ImageInfo(src));
			image.rgbTransformImage(ColorspaceType.GRAYColorspace);
			return write(image, out);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}

	/**
	 * An animated GIF with one frame per file, delay in hundredths of a second.
	 */
	public static Boolean gif(String out, int delay, String... frames) {
		try {
			MagickImage[] images = new MagickImage[frames.length];
			for (int i = 0; i < frames.length; i++) {
				images[i] = new MagickImage(new ImageInfo(frames[i]));
				// Every frame gets the same delay before the frames are joined into one image
				// sequence.
				images[i].setDelay(delay);
			}
			return write(new MagickImage(images), out);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}

	private static Boolean write(MagickImage image, String out) throws Exception {
		image.setFileName(out);
		return image.writeImage(new ImageInfo(out));
	}
}

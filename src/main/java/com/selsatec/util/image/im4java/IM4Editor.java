/*
 * Two image tools: one renders a line of text to a transparent PNG with Java2D, the other overlays
 * one image on another by running ImageMagick's composite through im4java. Both create the output
 * folder first and return false after logging any exception.
 */
package com.selsatec.util.image.im4java;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.im4java.core.CompositeCmd;
import org.im4java.core.IMOperation;

/**
 * Image scripts on im4java (ImageMagick's composite) and Java2D.
 */
public class IM4Editor {

	/**
	 * Draws text in the colour given as hex (e.g. "000000") on a transparent PNG just large enough
	 * for it.
	 */
	public static Boolean jdkArt(String out, String text, String colorHex, Font font) {
		try {
			// A throwaway 1x1 image supplies a Graphics2D only to measure the text in this font.
			FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
			// Width is at least 1 because an image cannot be zero wide, which empty text would
			// give.
			BufferedImage image = new BufferedImage(Math.max(1, metrics.stringWidth(text)), metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);
			g.setColor(Color.decode("#" + colorHex));
			// Drawing at the ascent puts the baseline low enough that the tallest glyphs fit below
			// the top edge.
			g.drawString(text, 0, metrics.getAscent());
			g.dispose();
			new File(out).getAbsoluteFile().getParentFile().mkdirs();
			return ImageIO.write(image, "png", new File(out));
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}

	public static Font getFont(String name, int size, int style) {
		// Font takes style before size, so the arguments are reordered here.
		return new Font(name, style, size);
	}

	/**
	 * Puts mark over src at the ImageMagick gravity (north, south, center, ...).
	 */
	public static Boolean watermark(String src, String mark, String out, String gravity) {
		try {
			new File(out).getAbsoluteFile().getParentFile().mkdirs();
			IMOperation op = new IMOperation();
			op.gravity(gravity);
			// composite takes the overlay first, then the base image, then the output.
			op.addImage(mark, src, out);
			new CompositeCmd().run(op);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getRootLogger().error(ex);
			return false;
		}
	}
}

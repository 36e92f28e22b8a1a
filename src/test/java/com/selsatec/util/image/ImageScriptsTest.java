/*
 * Draws test PNGs with Java2D, runs them through the jmagick ImageEditor and the im4java
 * IM4Editor, and reads pixels back with ImageIO. png() fills the left half of an image with one
 * color and the right half with another, so the color of a single pixel shows where a picture was
 * placed and whether it was turned. Every file is written under target/scripts-images/.
 */
package com.selsatec.util.image;

import static org.junit.Assert.*;

import com.selsatec.util.image.im4java.IM4Editor;
import com.selsatec.util.image.jmagick.ImageEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;

public class ImageScriptsTest {
	static final String DIR = "target/scripts-images/";

	private static String png(String name, int width, int height, Color left, Color right) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		// The right half is width - width / 2 wide, so odd widths are fully covered: 5 splits into
		// 2 and 3.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		new File(DIR).mkdirs();
		ImageIO.write(image, "png", new File(DIR + name));
		return DIR + name;
	}

	private static int rgb(String path, int x, int y) throws Exception {
		// getRGB returns packed ARGB, and callers shift by 24 with >>> to read alpha, where 0
		// means fully transparent.
		return ImageIO.read(new File(path)).getRGB(x, y);
	}

	@Test
	public void jmagickEditorPlacesRotatesGraysAndAnimates() throws Exception {
		String mark = png("mark.png", 20, 20, Color.RED, Color.BLUE);
		String sprite = DIR + "sprite.png";
		// create makes a transparent 20x60 canvas.
		assertTrue(ImageEditor.create(sprite, 20, 60));
		assertEquals(0, rgb(sprite, 10, 10) >>> 24);
		// Two 20x20 marks are stacked: the one at y 0 is unrotated, with red on the left; the one
		// at y 20 is turned 180, with red on the right, so (3,30) is blue and (16,30) is red. The
		// bottom band from y 40 to 60 stays transparent.
		ImageEditor.watermark(sprite, mark, sprite, 20, 20, 0, 0, "CENTER", 0);
		ImageEditor.watermark(sprite, mark, sprite, 20, 20, 0, 20, "CENTER", 180);
		assertEquals(Color.RED.getRGB(), rgb(sprite, 3, 10));
		assertEquals(Color.BLUE.getRGB(), rgb(sprite, 3, 30));
		assertEquals(Color.RED.getRGB(), rgb(sprite, 16, 30));
		assertEquals(0, rgb(sprite, 10, 50) >>> 24);

		String badge = png("badge.png", 10, 10, Color.BLACK, Color.BLACK);
		String icon = png("icon.png", 40, 40, Color.WHITE, Color.WHITE);
		// RIGHT|BOTTOM puts the 10x10 badge at 30 to 40 on both axes, so (35,35) is black and
		// (25,35) is white. LEFT|CENTER puts it at x 0 to 10 and y 15 to 25, so (5,20) is black
		// and (5,5) is white.
		ImageEditor.watermark(icon, badge, DIR + "corner.png", 10, 10, "RIGHT|BOTTOM");
		assertEquals(Color.BLACK.getRGB(), rgb(DIR + "corner.png", 35, 35));
		assertEquals(Color.WHITE.getRGB(), rgb(DIR + "corner.png", 25, 35));
		ImageEditor.watermark(icon, badge, DIR + "left.png", 10, 10, "LEFT|CENTER");
		assertEquals(Color.BLACK.getRGB(), rgb(DIR + "left.png", 5, 20));
		assertEquals(Color.WHITE.getRGB(), rgb(DIR + "left.png", 5, 5));

		assertTrue(ImageEditor.gray(mark, DIR + "gray.png"));
		Color gray = new Color(rgb(DIR + "gray.png", 5, 5));
		// A gray pixel has equal channels, and it must be above 0 so that a result that is simply
		// black fails.
		assertTrue(gray.getRed() == gray.getGreen() && gray.getGreen() == gray.getBlue() && gray.getRed() > 0);

		// The gif gets one frame per input file, so three paths give three frames; gray on a
		// missing file returns false instead of throwing.
		assertTrue(ImageEditor.gif(DIR + "anim.gif", 10, mark, badge, icon));
		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new File(DIR + "anim.gif")));
		assertEquals(3, reader.getNumImages(true));
		assertFalse(ImageEditor.gray(DIR + "none.png", DIR + "none2.png"));
	}

	@Test
	public void im4javaWatermarksTextDrawnWithJava2D() throws Exception {
		// jdkArt draws the text in color ff0000 on a transparent canvas. The scan only needs one
		// pure red pixel, since anti-aliased edges are mixed colors, and the corner pixel must
		// stay transparent.
		assertTrue(IM4Editor.jdkArt(DIR + "art.png", "1001", "ff0000", IM4Editor.getFont("Dialog", 20, Font.BOLD)));
		BufferedImage art = ImageIO.read(new File(DIR + "art.png"));
		boolean red = false;
		for (int x = 0; x < art.getWidth(); x++)
			for (int y = 0; y < art.getHeight(); y++)
				red |= art.getRGB(x, y) == Color.RED.getRGB();
		assertTrue(red);
		assertEquals(0, art.getRGB(0, 0) >>> 24);

		String qr = png("qr.png", 100, 100, Color.WHITE, Color.WHITE);
		// "north" puts the art at the top of the white 100x100 image, so row 10 has non-white
		// pixels and row 90 stays all white.
		assertTrue(IM4Editor.watermark(qr, DIR + "art.png", DIR + "out/qr.png", "north"));
		BufferedImage out = ImageIO.read(new File(DIR + "out/qr.png"));
		boolean top = false, bottom = false;
		for (int x = 0; x < 100; x++) {
			top |= out.getRGB(x, 10) != Color.WHITE.getRGB();
			bottom |= out.getRGB(x, 90) != Color.WHITE.getRGB();
		}
		assertTrue(top);
		assertFalse(bottom);
	}
}

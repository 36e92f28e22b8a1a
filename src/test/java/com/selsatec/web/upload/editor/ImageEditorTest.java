/*
 * Draws an 800x450 image with coloured side bands and checks ImageEditor against it. thumb scales
 * the image to cover the box and crops the centre, edit scales to a given size before cropping a
 * rectangle, and size reads the dimensions. A missing file gives a dimension with a null width and
 * a thumb result of false.
 */
package com.selsatec.web.upload.editor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageEditorTest {

	@Test
	public void thumbCropsTheCentreEditCropsTheScaledImageSizeMeasures() throws Exception {
		new File("target/images").mkdirs();
		// 800x450: red band at the left, green middle, blue band at the right
		BufferedImage image = new BufferedImage(800, 450, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 800, 450);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 150, 450);
		g.setColor(Color.BLUE);
		g.fillRect(650, 0, 150, 450);
		g.dispose();
		ImageIO.write(image, "png", new File("target/images/wide.png"));

		// scaled by 3 to 266x150, then cropped from x=33: 17 columns of red remain at the left
		assertTrue(ImageEditor.thumb("target/images/wide.png", 200, 150, "target/images/wide.png.pic"));
		BufferedImage thumb = ImageIO.read(new File("target/images/wide.png.pic"));
		assertEquals(200, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		// Red reaches column 17 and blue starts near 183 (650 / 3 - 33), so columns 5 and 195 fall
		// inside the bands.
		assertEquals(Color.RED.getRGB(), thumb.getRGB(5, 75));
		assertEquals(Color.GREEN.getRGB(), thumb.getRGB(100, 75));
		assertEquals(Color.BLUE.getRGB(), thumb.getRGB(195, 75));
		// 1920x1080 into 500x500: the height, scaled by 2.16, must not come out one short
		ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "png", new File("target/images/hd.png"));
		// Scaling the height by 2.16 leaves a width near 889, which is then cropped to 500 from
		// the centre.
		assertTrue(ImageEditor.thumb("target/images/hd.png", 500, 500, "target/images/hd.png.pic"));
		thumb = ImageIO.read(new File("target/images/hd.png.pic"));
		assertEquals(500, thumb.getWidth());
		assertEquals(500, thumb.getHeight());

		// scaled to 400x225 first: the red band is 75 wide there
		assertTrue(ImageEditor.edit("target/images/wide.png", 50, 10, 100, 80, 400, 225, "target/images/edit.png"));
		BufferedImage edited = ImageIO.read(new File("target/images/edit.png"));
		assertEquals(100, edited.getWidth());
		assertEquals(Color.RED.getRGB(), edited.getRGB(10, 40));
		assertEquals(Color.GREEN.getRGB(), edited.getRGB(40, 40));

		ImageDim dim = ImageEditor.size("target/images/wide.png");
		assertEquals(Integer.valueOf(800), dim.getWidth());
		assertEquals(Integer.valueOf(450), dim.getHeight());
		assertNull(ImageEditor.size("target/images/none.png").getWidth());
		assertFalse(ImageEditor.thumb("target/images/none.png", 10, 10, "target/images/none.pic"));
	}
}

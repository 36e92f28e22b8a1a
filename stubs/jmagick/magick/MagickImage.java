/*
 * Stand-in for JMagick (package magick), which this machine cannot load: Debian's libjmagick6-jni
 * crashes on its ImageMagick. Only the members the selsatec image editors call, done with
 * Java2D/ImageIO.
 */
package magick;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * One ARGB image, or a sequence of frames written as an animated GIF.
 */
public class MagickImage {
	BufferedImage image;
	String format = "png";
	String fileName;
	int delay;
	MagickImage[] frames;

	public MagickImage() {
	}

	public MagickImage(ImageInfo info) throws MagickException {
		try (ImageInputStream input = ImageIO.createImageInputStream(new File(info.fileName))) {
			Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
			if (readers == null || !readers.hasNext())
				throw new MagickException("Unable to read image " + info.fileName);
			ImageReader reader = readers.next();
			reader.setInput(input);
			format = reader.getFormatName().toLowerCase();
			image = argb(reader.read(0));
		} catch (MagickException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MagickException(ex.getMessage());
		}
	}

	public MagickImage(MagickImage[] images) {
		frames = images;
		format = "gif";
	}

	private MagickImage(BufferedImage image, String format) {
		this.image = image;
		this.format = format;
	}

	private static BufferedImage argb(BufferedImage source) {
		BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return image;
	}

	public Dimension getDimension() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public MagickImage scaleImage(int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return new MagickImage(scaled, format);
	}

	/**
	 * The part of the rectangle that lies on the image.
	 */
	public MagickImage cropImage(Rectangle rectangle) {
		Rectangle r = rectangle.intersection(new Rectangle(image.getWidth(), image.getHeight()));
		return new MagickImage(argb(image.getSubimage(r.x, r.y, r.width, r.height)), format);
	}

	/**
	 * Rotated clockwise on a canvas grown to hold it, the new corners transparent.
	 */
	public MagickImage rotateImage(double degrees) {
		double radians = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
		int w = image.getWidth(), h = image.getHeight();
		int width = (int) Math.round(w * cos + h * sin), height = (int) Math.round(w * sin + h * cos);
		BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = rotated.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.rotate(radians, width / 2.0, height / 2.0);
		g.drawImage(image, (width - w) / 2, (height - h) / 2, null);
		g.dispose();
		return new MagickImage(rotated, format);
	}

	/**
	 * The operator argument is ignored: the mark is always drawn source-over and true returned,
	 * whereas JMagick composites with the operator given.
	 */
	public boolean compositeImage(int operator, MagickImage mark, int x, int y) {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(mark.image, x, y, null);
		g.dispose();
		return true;
	}

	/**
	 * Builds the image from bytes in "RGBA" order.
	 */
	public void constituteImage(int width, int height, String map, byte[] pixels) {
		// The map argument is ignored and bytes are always read as RGBA, while JMagick follows the
		// map's channel order.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < width * height; i++) {
			int r = pixels[i * 4] & 0xff, gr = pixels[i * 4 + 1] & 0xff, b = pixels[i * 4 + 2] & 0xff, a = pixels[i * 4 + 3] & 0xff;
			image.setRGB(i % width, i / width, a << 24 | r << 16 | gr << 8 | b);
		}
	}

	/**
	 * Only GRAYColorspace: each pixel becomes its luminance, its alpha kept.
	 */
	public boolean rgbTransformImage(int colorspace) {
		// The colorspace argument is ignored and every call converts to gray, while JMagick
		// transforms to the colorspace given.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int p = image.getRGB(x, y);
				int l = (int) Math.round(0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff));
				image.setRGB(x, y, p & 0xff000000 | l << 16 | l << 8 | l);
			}
		}
		return true;
	}

	/**
	 * In hundredths of a second.
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Writes to this image's file name, in the format its extension names, else the format it was
	 * read in.
	 */
	public boolean writeImage(ImageInfo info) throws MagickException {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String type = ImageIO.getImageWritersBySuffix(extension).hasNext() ? extension : format;
		try {
			File file = new File(fileName);
			if (frames != null && frames.length == 0)
				throw new MagickException("No images to write to " + fileName);
			if (frames != null)
				return writeGif(file);
			BufferedImage out = image;
			if (!type.equals("png") && !type.equals("gif")) {
				out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
				g.dispose();
			}
			return ImageIO.write(out, type, file);
		} catch (Exception ex) {
			throw new MagickException(ex.getMessage());
		}
	}

	private boolean writeGif(File file) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		file.delete();
		try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(output);
			writer.prepareWriteSequence(null);
			for (MagickImage frame : frames) {
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame.image), null);
				String name = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(name);
				IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "restoreToBackgroundColor");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", String.valueOf(frame.delay));
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
				loop.setAttribute("applicationID", "NETSCAPE");
				loop.setAttribute("authenticationCode", "2.0");
				loop.setUserObject(new byte[] { 1, 0, 0 });
				IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
				extensions.appendChild(loop);
				root.appendChild(extensions);
				metadata.setFromTree(name, root);
				writer.writeToSequence(new IIOImage(frame.image, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		return true;
	}
}

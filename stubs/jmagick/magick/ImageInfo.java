/*
 * Stand-in for JMagick (package magick), which this machine cannot load: Debian's libjmagick6-jni
 * crashes on its ImageMagick. Only the members the selsatec image editors call, done with
 * Java2D/ImageIO.
 */
package magick;

/**
 * Names the file an image is read from.
 */
public class ImageInfo {
	String fileName;

	public ImageInfo(String fileName) throws MagickException {
		this.fileName = fileName;
	}
}

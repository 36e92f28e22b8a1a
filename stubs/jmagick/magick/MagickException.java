/*
 * Stand-in for JMagick (package magick), which this machine cannot load: Debian's libjmagick6-jni
 * crashes on its ImageMagick. Only the members the selsatec image editors call, done with
 * Java2D/ImageIO.
 */
package magick;

public class MagickException extends Exception {
	public MagickException(String message) {
		super(message);
	}
}

/*
 * Stand-in for JMagick (package magick): the colorspace the selsatec image editors use.
 */
package magick;

public interface ColorspaceType {
	int GRAYColorspace = 2;
}

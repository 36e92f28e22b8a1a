/*
 * Stand-in for JMagick (package magick): the composite operator the selsatec image editors use.
 */
package magick;

public interface CompositeOperator {
	int OverCompositeOp = 2;
}

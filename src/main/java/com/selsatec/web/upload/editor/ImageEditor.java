/*
 * Scales, crops and measures image files with JMagick, reading from one path and writing the
 * result to another. edit scales the whole image to a given size and then cuts a rectangle out of
 * it. thumb scales so the image covers a target box and keeps the centered part. size reports the
 * pixel dimensions. Each method catches its own exceptions and logs them: edit and thumb return
 * false on failure, while size still returns an ImageDim.
 */
package com.selsatec.web.upload.editor;

import java.awt.Dimension;
import java.awt.Rectangle;

import magick.ImageInfo;
import magick.MagickImage;

import org.apache.log4j.Logger;

public class ImageEditor {

    static {
        // This runs in the static initializer, so the property is set before any method here
        // builds a JMagick object.
        System.setProperty("jmagick.systemclassloader", "no");
    }

    /**
     * The crop rectangle is in the scaled image's pixels. For example, a scale to 400×300 followed
     * by x=50, y=0, width=300, height=300 keeps a 300×300 square from the scaled copy. The output
     * is written through the source ImageInfo, after setFileName has pointed the image at newname.
     */
    public static Boolean edit(String filename, Integer x, Integer y, Integer width, Integer height, Integer WIDTH, Integer HEIGHT, String newname) {
        try {
            ImageInfo imageInfo = new ImageInfo(filename);
            MagickImage oldImage = new MagickImage(imageInfo);
            MagickImage scaleImage = oldImage.scaleImage(WIDTH, HEIGHT);
            MagickImage cropped = scaleImage.cropImage(new Rectangle(x, y, width, height));
            cropped.setFileName(newname);
            cropped.writeImage(imageInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getRootLogger().error(ex);
            return false;
        }
        return true;
    }

    /**
     * Example: a 1000×500 source with a 200×150 box gives sW=5 and sH≈3.33. The smaller ratio,
     * about 3.33, is used, so the image is scaled to 300×150. The crop then starts at
     * x=(300-200)/2=50, y=0.
     */
    public static Boolean thumb(String filename, Integer cx, Integer cy, String newname) {
        try {
            ImageInfo imageInfo = new ImageInfo(filename);
            MagickImage bigImage = new MagickImage(imageInfo);

            Dimension dim = bigImage.getDimension();
            float sW = ((float) dim.width) / cx;
            float sH = ((float) dim.height) / cy;
            // scale so the image covers the whole target box, then crop the center
            float sS = Math.min(sW, sH);
            // The smaller ratio makes one side equal the box and the other exceed it. Math.max
            // keeps both sides at least cx×cy if the int truncation drops a pixel.
            int width = Math.max(cx, (int) (dim.width / sS));
            int height = Math.max(cy, (int) (dim.height / sS));

            MagickImage scaleImage = bigImage.scaleImage(width, height);
            MagickImage cropped = scaleImage.cropImage(new Rectangle((width - cx) / 2, (height - cy) / 2, cx, cy));
            cropped.setFileName(newname);
            ImageInfo newImageInfo = new ImageInfo(newname);
            cropped.writeImage(newImageInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getRootLogger().error(ex);
            return false;
        }
        return true;
    }

    public static void main(String... strings) {
        thumb("f://yi2.gif", 200, 150, "f://yi2.gif.jpg");
        thumb("f://yi2.gif", 200, 150, "f://yi2.gif.pic");
    }

    /**
     * On failure the exception is logged, and the ImageDim comes back with whatever a fresh
     * instance holds.
     */
    public static ImageDim size(String filename) {
        ImageDim imageDim = new ImageDim();
        try {
            ImageInfo imageInfo = new ImageInfo(filename);
            MagickImage image = new MagickImage(imageInfo);
            Dimension dimension = image.getDimension();
            imageDim.setHeight(dimension.height);
            imageDim.setWidth(dimension.width);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getRootLogger().error(ex);
        }

        return imageDim;
    }
}

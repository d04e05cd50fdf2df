/*
 * Keeps an int pixel array of width times height with a floating offset; resize rebuilds the array
 * and resets the offset to getCenter, which subclasses may override, and applyOffset and
 * removeOffset add or subtract that offset so they undo each other.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

// pixel buffer with an offset to its center
class ImageCanvas {
    int pixels [] = null;
    Dimension size = new Dimension (0, 0);
    FloatPoint offset = new FloatPoint (0, 0);
    Image image = null;
    public static boolean enabled = false;

    ImageCanvas() {
    }

    ImageCanvas(Dimension d) {
        resize (d);
        MemoryImageSource mis = new MemoryImageSource (size.width, size.height, pixels,  0, size.width);
        image = Toolkit.getDefaultToolkit().createImage (mis);
    }

    protected boolean resize(Dimension dim) {
    	// Negative sizes and sizes whose pixel count overflows an int are refused before
    	// allocating; the long cast keeps the product exact, so 50000 by 50000 is rejected rather
    	// than wrapping.
    	if (dim.width < 0 || dim.height < 0 || (long) dim.width * dim.height > Integer.MAX_VALUE) {
    		return false;
    	}
    	try {
    		size = dim;
    		pixels = new int[size.width * size.height];
    		// Resetting the offset here means every resize recentres coordinates on the new
    		// buffer.
    		setOffset(getCenter());
    		return true;
    	} catch (OutOfMemoryError e) {
    		return false;
    	}
    }

    void setOffset (FloatPoint point) {
        offset = point;
    }

    FloatPoint getCenter() {
        if (pixels == null) {
           return new FloatPoint(0, 0);
        } else {
           // Pixel centres run from 0 to width minus 1, so a width of 4 gives a centre of 1.5.
           return new FloatPoint(size.width/2f - 0.5f, size.height/2f - 0.5f);
        }
    }

    void applyOffset (FloatPoint point) {
        point.fx += offset.fx;
        point.fy += offset.fy;
    }

    void removeOffset (FloatPoint point) {
        point.fx -= offset.fx;
        point.fy -= offset.fy;
    }

}

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.awt.image.URLImageSource;

/**
 * A URL connection class that builds an image from the given array of bytes
 */
class JpegConnection extends URLConnection {
	protected static final String JPEG_CONTENT_TYPE = "application/jpeg";
	protected InputStream data = null;

	Image image = null;

	/**
	 * Get an Inputstream of the image data
	 * @return an InputStream
	 */
	public InputStream getInputStream() {
		return data;
	}

	/**
	 * Create a URLConnection that reads the image from memory
	 * @param url URL object to hold
	 * @param byteArray array holding the image data
	 */
	JpegConnection(URL url, byte[] byteArray) {
		super(url);
		// The whole image is already in memory; each call to getInputStream returns this same
		// stream, which is not reset.
		data = new ByteArrayInputStream(byteArray);
		// The image source reads this connection lazily, so decoding happens later through
		// getInputStream.
		URLImageSource iSrc = new URLImageSource(this);
		image = Toolkit.getDefaultToolkit().createImage(iSrc);
	}

	/**
	 * Nothing to connect to; the data is already in memory.
	 */
	public void connect() { }

	/**
	 * Get a content string identifying the type of the url content field
	 * @return a string identifying the type of the url content field
	 */
	public String getContentType() {
		// The type is reported as fixed, whatever bytes were supplied.
		return JPEG_CONTENT_TYPE;
	}
}

/*
 * Loads a packed image on a worker thread that the constructor starts at once. run parses an
 * ImageHeader, checks version, subtype, data length and packed size, skips the variable-length
 * sections the header sizes, then reads the image data in chunks of at most 1024 bytes. After a
 * start-of-scan marker appears, each chunk that reveals a later marker decodes everything up to it
 * as a truncated image and grabs its pixels into the inherited buffer, so loadStatus moves from
 * pending through partial to complete or failed. Header fields also set decodeState, the scale,
 * two ViewAngles and offsets.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// loads an image from a stream in a background thread
class ImageLoader extends ImageCanvas implements Runnable {
    static final int STATUS_FAILED = -1, STATUS_COMPLETE = 0, STATUS_PENDING = 1, STATUS_PARTIAL = 2;
    private static final int LEVEL_NONE = 0, LEVEL_LOW = 1, LEVEL_HIGH = 2;

    URL sourceUrl = null;
    private InputStream sourceStream = null;
    /**
     * Volatile because the worker thread writes it while other threads poll it.
     */
    volatile int loadStatus = STATUS_PENDING;
    float scaleFactor = 1;
    float offsetX = 0, offsetY = 0;
    /**
     * Set by applyHeader: LEVEL_NONE makes isComplete true and LEVEL_HIGH makes isPartial true.
     */
    private int decodeState = LEVEL_NONE;
    private ViewAngles transformB = new ViewAngles ();
    private ViewAngles transformA = new ViewAngles ();

    private Thread worker = null;

    void stopWorker() {
        if (worker != null) {
            worker.stop();
            worker = null;
            sourceUrl = null;
            sourceStream = null;
        }
    }

    protected boolean loadImageBytes(byte a[], Dimension dim) {
    	ImageProducer source = Toolkit.getDefaultToolkit().createImage (a).getSource();
    	return grabPixels(source, dim);
    }

    boolean isPartial() {
    	if (decodeState != LEVEL_HIGH) {
    		return false;
    	} else {
    		return true;
    	}
    }

    protected boolean loadWithDecoder(byte a[], Dimension dim) {
    	JpegConnection jc = new JpegConnection (sourceUrl, a);
    	ImageProducer source = jc.image.getSource();
    	return grabPixels(source, dim);
    }

    /**
     * Both arguments are checked before the worker starts, so run never sees a null stream.
     */
    ImageLoader(final URL url, final InputStream inp) throws NullPointerException {
        if (url == null || inp == null) {
            throw new NullPointerException();
        } else {
            sourceUrl = url;
            sourceStream = inp;
            worker = new Thread(this);
            worker.start();
        }
    }

    // open the specified stream and start the decoder worker thread
    ImageLoader(final URL url) throws NullPointerException, IOException {
        // A null url fails inside openStream before the null check runs, and the stream opened
        // here is closed by run.
        this(url, url.openStream());
    }

    boolean isComplete() {
        if (decodeState != LEVEL_NONE) {
            return false;
        }
        return true;
    }

    // when complete, both coordinates of the center come from the width
    FloatPoint getCenter() {
        if (isComplete() && pixels != null) {
            return new FloatPoint ((float) (size.width / 2f) - 0.5f,  (float) (size.width / 2f) - 0.5f);
        } else {
        	return super.getCenter();
        }
    }

    protected boolean decodeImage(ImageHeader packageHeader, InputStream inp) {
        try {
	    	// Width is the low 16 bits of packedSize and height the high 16, so 0x01E00280 gives
	    	// 640 by 480.
	    	Dimension imgSize = new Dimension(packageHeader.packedSize & 0xFFFF, (packageHeader.packedSize >> 16) & 0xFFFF);
	    	int total = packageHeader.dataLength;
	    	// the buffer grows with the data that actually arrives
	    	byte imgData [] = new byte [Math.min(total, 1024)];

	        ChecksumState checksum = new ChecksumState(-4427970394437748728L);
	        // position of the first start-of-scan marker, 0 while not found
	        int tstart = 0;
	        int i = 0, index;

	        while (i < total) {
	            index = Math.min(1024, total - i);

	            // One byte beyond the chunk is kept so the marker test can read imgData[j + 1];
	            // growth at least doubles, capped at total.
	            if (imgData.length < Math.min(total, i + index + 1)) {
	                imgData = growBuffer(imgData, Math.min(total, Math.max(imgData.length * 2, i + index + 1)));
	            }

	            int offset = 0;
	            while (offset < index) {
	                // read may return fewer bytes than asked, so the loop repeats until the chunk
	                // is full and treats end of stream as an error.
	                int count = inp.read(imgData, i + offset, index - offset);
	                if (count < 0) {
	                    throw new EOFException();
	                }
	                offset += count;
	            }

	            // only whole 8-byte blocks are processed
	            int begin = i & -8;
	            // begin equals the previous chunk's end, so every whole 8-byte block reaches the
	            // checksum exactly once and a partial tail waits for the next chunk.
	            int end = (i + offset) & -8;
	            checksum.process(imgData, begin, end - begin);

	            // look for the first start-of-scan marker
	            if (tstart == 0) {
	                int j = begin;
	                while (j < end) {
	                    // -1 and -38 are the bytes 0xFF 0xDA.
	                    if (imgData[j] == -1 && imgData[j + 1] == -38) {
	                        tstart = j;
	                        break;
	                    }
	                    j++;
	                }
	            }

	            i += offset;

	            // Until a start-of-scan marker is seen nothing is decoded; a marker found at index
	            // 0 would also leave tstart at 0.
	            if (tstart == 0) {
	                continue;
	            }

	            byte codeQuality [] = null;

	            // cut the data at the last marker and end it with an end-of-image marker
	            int message = end - 2;
	            // Searches backwards from just before the chunk's aligned end, but not at or
	            // before the first marker, so a later marker is needed.
	            while (message > Math.max(begin, tstart)) {
	                if (imgData[message] == -1) {
	                    // Accepts 0xFF followed by 0xDA or 0xD9; the copy keeps every byte through
	                    // the marker's second byte, which is then forced to 0xD9 so the truncated
	                    // data always ends with an end-of-image marker.
	                    if ((imgData[message + 1] == -38) || (imgData[message + 1] == -39)) {
	                        codeQuality = new byte[message + 2];
	                        System.arraycopy(imgData, 0, codeQuality, 0, codeQuality.length);
	                        codeQuality[message + 1] = -39;
	                        break;
	                    }
	                }

	                message--;
	            }

	            if (codeQuality == null) {
	            	continue;
	            }

	            //load the image
	            try {
	                // Each partial decode starts again from byte 0, so later chunks redraw a
	                // longer prefix of the image.
	                if (!loadImageBytes(codeQuality, imgSize)) {
	                	return false;
	                }
	            } catch (NoSuchMethodError t) {
	                // Reached only when the toolkit call throws NoSuchMethodError; JpegConnection
	                // then builds the image from the same bytes.
	                if (!loadWithDecoder(codeQuality, imgSize)) {
	                	return false;
	                }
	            }
	            // Set after each successful partial decode; run replaces it with the final status.
	            loadStatus = STATUS_PARTIAL;
	        }

	        return true;
        } catch (IOException e) {
        	return false;
        }
    }

    private static byte[] growBuffer(byte[] buf, int newLength) {
        byte[] grown = new byte[newLength];
        System.arraycopy(buf, 0, grown, 0, buf.length);
        return grown;
    }

    ViewAngles copyTransformA() {
        return new ViewAngles(transformA);
    }

    protected boolean parseStream(InputStream inp) {
    	try {
	        ImageHeader imageHeader = new ImageHeader();
	        if (!imageHeader.parseStream(inp)) {
	        	return false;
	        }

	        // Accepted subtypes are -112 or any value from -125 to -117, matching TAG_A and the
	        // range between TAG_B and TAG_C; applyHeader runs only if every earlier test passes.
	        if ((imageHeader.version < 6) ||
	            (imageHeader.subtype != -112 && (imageHeader.subtype > -117 || imageHeader.subtype < -125)) ||
	            (imageHeader.dataLength <= 0) ||
	            (imageHeader.packedSize == 0) ||
	            (!applyHeader(imageHeader))
	           )
	        {
	        	return false;
	        }

	        // These skips consume the sections whose sizes the header gives, leaving inp at the
	        // image data read by decodeImage.
	        DataInputStream dis = new DataInputStream(inp);
	        dis.skipBytes(4 * imageHeader.rows);
	        dis.skipBytes(imageHeader.cols);
	        dis.skipBytes(imageHeader.refCount);
	        dis.skipBytes(imageHeader.extraA + imageHeader.extraB + imageHeader.tileSize + imageHeader.tileCount);
	        dis.skipBytes(imageHeader.bitDepth);

	        // Any exception on this path, including from the skips, turns into a failed load.
	        return decodeImage(imageHeader, inp);
    	} catch (Exception e) {
    		return false;
    	}

    }

    void adjustOffset (FloatPoint point, boolean upright) {
        // Before completion the point is left untouched unless upright is requested.
        if (!isComplete() && !upright) {
            return;
        }

        point.fx += offset.fx;
        point.fy += offset.fy;

        // The extra shift uses integer division, so a height of 481 adds 240.
        if (isComplete() && upright) {
            point.fy += (size.height / 2);
        }
    }

    protected boolean applyHeader (ImageHeader hdr) {
    	// progressive wins over interlaced; neither set gives LEVEL_LOW.
    	if (hdr.progressive) {
            decodeState = LEVEL_NONE;
        } else if (hdr.interlaced) {
            decodeState = LEVEL_HIGH;
        } else {
        	decodeState = LEVEL_LOW;
        }
        scaleFactor = hdr.frameCount;
        transformA = new ViewAngles(hdr.rotationX, hdr.rotationY, 1f);
        transformA = transformA.toRadians ();
        transformB = new ViewAngles(hdr.scaleY, -(hdr.skewX), hdr.quality);
        transformB = transformB.toRadians ();
        offsetY = hdr.brightness;
        offsetX = hdr.contrast;
        return true;
    }

    protected boolean grabPixels(final ImageProducer ip, final Dimension d) {
    	boolean loaded = true;
        try {
            // Compared by reference: decodeImage passes the same Dimension every time and resize
            // stores that object, so the buffer is allocated on the first partial decode and
            // reused after.
            if (size != d) {
                loaded = resize(d);
            }

            if (!loaded) {
            	return false;
            } else {
                // Pixels are copied straight into the inherited array, row stride equal to the
                // width.
                PixelGrabber pg = new PixelGrabber(ip, 0, 0, size.width, size.height, pixels, 0, size.width);
                return pg.grabPixels();
            }
        } catch (InterruptedException e) {
        	return false;
        }
    }

    public void run() {
        // Status is written last after cleanup so a poller seeing COMPLETE or FAILED knows the
        // stream is already closed and the worker reference cleared.
        loadStatus = STATUS_PENDING;
        boolean finished = parseStream(sourceStream);
        try {
            sourceStream.close();
        } catch (IOException e) {}
        worker = null;
        sourceStream = null;
        loadStatus = (finished) ? STATUS_COMPLETE : STATUS_FAILED;
    }

    ViewAngles copyTransformB() {
        return new ViewAngles(transformB);
    }

}

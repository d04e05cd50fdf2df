/*
 * Parses and validates the header of the packed image format from a little-endian stream. An
 * 8-byte preamble gives a magic number, the header length and a checksum; the rest of the header
 * is read in one piece, checked against computeCrc, then decoded field by field from memory at
 * fixed offsets with gaps skipped. The header is refused on a bad magic, short length, checksum
 * mismatch, a date outside its validity window, an unsupported version or a read error, and
 * parseStream reports success as a boolean.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

// header of the packed image format
class ImageHeader {
	/**
	 * EXPECTED_LENGTH only seeds headerLength; parsing accepts any length of at least 8.
	 */
	static final int
		VERSION = 6,
		EXPECTED_LENGTH = 452;

	static final short MAGIC = 25203;

	static final byte
		TAG_A = -112,
		TAG_B = -125,
		TAG_C = -117;

	short
		magic = MAGIC,
		headerLength = EXPECTED_LENGTH;

 	int
		checksum = 0;

	byte
		version = VERSION,
		subtype = 0x00;

 	int
 		frameCount = 1,
 		rows = 0,
 		cols = 0,
 		bitDepth = 0,
 		dataLength = 0;

 	boolean
 		progressive = true,
 		interlaced = false;

 	int
 		refCount = 0,
 		extraA = 0,
 		extraB = 0;

 	float
 		rotationX = 0,
 		rotationY = 0,
 		scaleX = 0,
 		scaleY = 0,
 		skewX = 0,
 		skewY = 0,
 		quality = 0.5f;

 	int
 		tileCount = 0,
 		tileSize = 0;
 	float
 		brightness = 0,
 		contrast = 0;
 	int
 		packedSize = 0;

	protected boolean isSupportedVersion() {
		switch (version) {
	      case 5:
	      case 6:
	    	  return true;
	      default:
	    	  return false;
	    }
	}

	boolean parseStream(InputStream pInputStream) {
		byte data[];
	  	LittleEndianInputStream leis = new LittleEndianInputStream(pInputStream);

	  	try {
		    magic = leis.readShort();
		    headerLength = leis.readShort();
		    checksum = leis.readInt();
	  	} catch (IOException e) {
	  		return false;
	  	}

		// A length under 8 would make the body array size negative, so it is refused first.
		if (magic != MAGIC || headerLength < 8) {
			return false;
		}
	    data = new byte[(headerLength - 8)];
	    try {
	    	leis.readFully(data);
	    } catch (IOException e) {
	    	return false;
	    }

	    // computeCrc never exceeds 16 bits, so a stored checksum with any upper bit set can never
	    // match.
	    if (computeCrc(data) != checksum) {
	    	 return false;
	    }
	    try	{
	    	leis = new LittleEndianInputStream(new ByteArrayInputStream(data));
	    	version = leis.readByte();
	    	// Body offsets are fixed, so each skip must stay in step with the fields read around
	    	// it.
	    	leis.skip(5);
	    	subtype = leis.readByte();
	    	leis.skip(1);
	    	frameCount = leis.readInt();
	    	rows = leis.readInt();
	    	cols = leis.readInt();
	    	bitDepth = leis.readInt();
	    	dataLength = leis.readInt();
	    	leis.skip(4);
	    	progressive = (leis.readByte() != 0);
	    	interlaced = (leis.readByte() != 0);
	    	leis.skip(334);
	    	refCount = leis.readInt();
	    	extraA = leis.readInt();
	    	extraB = leis.readInt();
	    	rotationX = leis.readFloat();
	    	rotationY = leis.readFloat();
	    	scaleX = leis.readFloat();
	    	scaleY = leis.readFloat();
	    	skewX = leis.readFloat();
	    	skewY = leis.readFloat();
	    	quality = leis.readFloat();
	    	tileCount = leis.readInt();
	    	tileSize = leis.readInt();
	    	leis.skip(1);
	    	// last valid day, counted in days from 1 January 1997
	    	long dayf1;
	    	// The day count is three bytes, least significant first, so bytes 0x10, 0x27, 0x00
	    	// give 10000 days; zero means no limit.
	    	dayf1 = leis.readByte() & 0xFF;
	    	dayf1 |= (leis.readByte() & 0xFF) << 8;
	    	dayf1 |= (leis.readByte() & 0xFF) << 16;
	    	if (dayf1 != 0) {
	    		Date mint1 = new Date(97, 0, 1);
	    		Date maxt1 = new Date(mint1.getTime() + dayf1 * 24L * 60L * 60L * 1000L);
	    		// Rejects the header once that last valid day has passed.
	    		if (maxt1.before(new Date())) {
	    			return false;
	    		}
	    	}

	    	brightness = leis.readFloat();
	    	contrast = leis.readFloat();
	    	leis.skip(8);
	    	packedSize = leis.readInt();
	    	leis.skip(8);
	    	// first valid day, counted in days from 1 January 1997
	    	long dayt2;
	    	dayt2 = leis.readByte() & 0xFF;
	    	dayt2 |= (leis.readByte() & 0xFF) << 8;
	    	dayt2 |= (leis.readByte() & 0xFF) << 16;
	    	if (dayt2 != 0) {
	    		Date mint1 = new Date(97, 0, 1);
	    		Date maxt1 = new Date(mint1.getTime() + dayt2 * 24L * 60L * 60L * 1000L);
	    		// Rejects the header while its first valid day is still in the future.
	    		if (maxt1.after(new Date())) {
	    			return false;
	    		}
	    	}

	    } catch (EOFException e2) {
	    	// a shorter header keeps the remaining defaults
	    } catch (IOException e) {
	      return false;
	    }

	    // Version 6 is always accepted, a lower version only when isSupportedVersion allows it,
	    // which leaves 5, and anything higher is refused.
	    if (version > VERSION || (version < VERSION && !isSupportedVersion())) {
	    	return false;
	    } else {
	      return true;
	    }
	  }

	/**
	 * For each byte, nine rounds XOR the low bits of byte and register, shift the register right,
	 * XOR in 0xA001 when that bit was set, and shift the byte right with its top bit cleared, so
	 * negative bytes do not smear their sign.
	 */
	static final int computeCrc(byte[] pData) {
		int k = 0;
	    for (int i = 0; i < pData.length; i++) {
	    	int j = pData[i];
	    	for (int l = 0; l < 9; l++) {
	    		int i1 = (j ^ k) & 1;
	    		k = k >>> 1;
	    		if (i1 != 0) {
	    			k = k ^ 0xA001;
	    		}
	    		j = (j >> 1) & 0x7F;
	    	}
	    }
	    return k;
	  }

}

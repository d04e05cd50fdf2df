/*
 * FilterInputStream that reads shorts, ints and floats least significant byte first, throwing
 * EOFException when the stream ends mid-value.
 */
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  input stream that reads little-endian values
 */
class LittleEndianInputStream extends FilterInputStream {

    public final byte readByte() throws IOException {
        int i = in.read();
        if (i < 0) {
            throw new EOFException();
        }
        return (byte) i;
    }

    public final float readFloat() throws IOException {
	 	return Float.intBitsToFloat(readInt());
	 }

    LittleEndianInputStream(InputStream in) {
    	super(in);
    }

    /**
     * Unlike a single read, this loops until the array is full or the stream ends.
     */
    public final void readFully(byte b[]) throws IOException {
        int n = 0;
        while (n < b.length) {
            int count = this.in.read(b, n, b.length - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    public final short readShort() throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        // A read returns -1 at end of stream, so OR-ing both results is negative if either byte is
        // missing.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }

        // Bytes 0x34 then 0x12 give 0x1234.
        return (short) (b1 + (b2 << 8));
    }

    public final int readInt() throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }

        // The fourth byte lands in the sign bit, so values of 0x80 or more there give negative
        // ints.
        int i = b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
        return i;
    }

}

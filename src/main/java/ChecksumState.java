/**
 *  running checksum over whole 8-byte blocks, seeded with a long
 */
class ChecksumState {
	private long state;

	ChecksumState(long seed) {
		state = seed;
	}

	/**
	 * Folds each 8-byte block, read little-endian, into the state; the data itself is left as it
	 * is.
	 */
	void process(byte data[], int offset, int length) {
		// A trailing run of fewer than 8 bytes is skipped, so a length of 13 folds one block; a
		// length of 7 or less leaves the state unchanged.
		for (int i = offset; i + 8 <= offset + length; i += 8) {
			long block = 0;
			for (int j = 7; j >= 0; j--) {
				block = (block << 8) | (data[i + j] & 0xFF);
			}
			state = Long.rotateLeft(state ^ block, 23) * 0x9E3779B97F4A7C15L;
		}
	}

}

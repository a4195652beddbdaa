package cz.peltetix.android.PFM5001;

/**
 * Keeps one value and hands out its bytes; a byte is kept as 0..255, so sums and shifts of it stay
 * unsigned. For example set(0x10400) gives lo() 0x00, hi() 0x04 and hilo() 0x01.
 */
public class Ubyte {
	private int value = 0;

	/**
	 * Keeps the byte as 0..255 and returns it unchanged.
	 */
	public byte set(byte b) {
		value = b & 0xFF;
		return b;
	}

	/**
	 * Keeps the whole value and returns its low byte.
	 */
	public byte set(int i) {
		value = i;
		return (byte) i;
	}

	/**
	 * A byte read as unsigned, e.g. -1 gives 255.
	 */
	public int seti(byte b) {
		return set(b) & 0xFF;
	}

	public int integer() {
		return value;
	}

	public byte lo() {
		return (byte) value;
	}

	public byte hi() {
		return (byte) (value >> 8);
	}

	public byte hilo() {
		return (byte) (value >> 16);
	}
}

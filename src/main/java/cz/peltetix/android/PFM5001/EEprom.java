package cz.peltetix.android.PFM5001;

/**
 * Image of the sensor's record memory, addressed by the 16-bit addresses the record commands use.
 */
public class EEprom {
	public byte[] data = new byte[0x10000];
	/**
	 * End address of the stored records, as the sensor reported it.
	 */
	public int length = 0;
}

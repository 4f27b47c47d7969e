import java.util.Arrays;

//******************************************************************************
//******************************************************************************
//******************************************************************************
// The sampled history: every bit recorded is counted, and the bits are packed eight to a byte,
// the first in the lowest bit. byteLen counts the whole bytes; a part-filled byte waits at
// bytes[byteLen].
public class RecordBuffer {
	public long filled;
	public long total;
	public byte[] bytes = new byte[1024];
	public int byteLen;

	//******************************************************************************
	public final void record (boolean bit) {
		if (byteLen == bytes.length) {
			bytes = Arrays.copyOf (bytes, byteLen * 2);
			}
		int shift = (int) (total++ & 7);
		if (bit) {
			filled++;
			bytes[byteLen] |= 1 << shift;
			}
		if (shift == 7) {
			byteLen++;
			}
		}
	} //RecordBuffer

public class BitCounter
{
	public static int arrayLength;
	public static int index;
	public static int matchCount;
	
	// True when exactly a quarter of the entries have the bit set in both their index and their value.
	public static boolean hasQuarterBitsSet(final int[] array, final int bit) {
		arrayLength = array.length;
		int mask = 1 << bit;
		matchCount = 0;
		for (index = 0; index < arrayLength; ++index) {
			if ((index & mask) != 0 && (array[index] & mask) != 0) {
				++matchCount;
			}
		}
		// For length 8 this needs exactly 2 matches. An empty array gives 0 == 0 and returns true.
		return matchCount == (arrayLength >>> 2);
	}
}

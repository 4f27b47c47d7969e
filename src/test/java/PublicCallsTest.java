import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

// The public calls that nothing in the program calls.
public class PublicCallsTest {
	@Test
	public void hasQuarterBitsSetCountsEntriesWithTheBitInIndexAndValue() {
		// bit 1 is in indexes 2, 3, 6 and 7; index 1 has it in its value only
		assertTrue(BitCounter.hasQuarterBitsSet(new int[] {0, 2, 2, 0, 0, 0, 2, 0}, 1));
		assertFalse(BitCounter.hasQuarterBitsSet(new int[] {0, 2, 2, 2, 0, 0, 2, 0}, 1));
	}

	@Test
	public void lcgRandomGivesTheSequenceOfJavaUtilRandom() {
		LcgRandom lcg = new LcgRandom(42);
		Random random = new Random(42);
		for (int i = 0; i < 100; i++) {
			assertEquals(random.nextInt(), lcg.nextInt());
			assertEquals(random.nextInt(64), lcg.nextBounded(64));
			assertEquals(random.nextInt(1000000007), lcg.nextBounded(1000000007));
		}
		try {
			lcg.nextBounded(0);
			throw new AssertionError("a bound of 0 is refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}

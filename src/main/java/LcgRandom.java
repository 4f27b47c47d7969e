// Linear congruential generator with the same constants as java.util.Random.
public class LcgRandom
{
	public long seed;

	public LcgRandom() {
		this(System.currentTimeMillis());
	}

	public LcgRandom(long newSeed) {
		setSeed(newSeed);
	}

	public final void setSeed(long newSeed) {
        // Scrambled with the multiplier and cut to 48 bits, the width of the state.
        newSeed ^= 0x5deece66dL;
        this.seed = newSeed & 0xffffffffffffL;
	}

	public final int next(int bits) {
        // state = (state * 0x5DEECE66D + 11) mod 2^48; the top bits are returned.
        long nextSeed = (this.seed * 0x5deece66dL + 11L) &
                        ((1L << 48) - 1);
        this.seed = nextSeed;
        return (int)(nextSeed >>> (48 - bits));
	}

	public final int nextInt() {
		return next(32);
	}

	public final int nextBounded(int nval) {
		if (nval <= 0) {
			throw new IllegalArgumentException("n must be positive");
        }

        // A power-of-two bound scales the top bits, so a bound of 8 takes 3 bits.
        if ((nval & -nval) == nval) {
			return (int)(((long)nval * next(31)) >> 31);
        }

        int bits, val;
        do {
            bits = next(31);
            val = bits % nval;
        } while (bits - val + (nval-1) < 0);
        return val;
	}
}

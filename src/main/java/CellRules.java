/**
 * The sixteen step phases. Each phase cuts the plane of sub-cells into 4x4 windows and runs every
 * window through the PatternTable. Sub-cell (X, Y) lives in grid entry [X >> 2][Y >> 2] at bit
 * 15 - (X & 3) - 4 * (Y & 3), its gas bit 16 higher, and the plane wraps round at its edges.
 * Even phases put the window corners at sub-cell offset 0 on both axes, so a window is one grid
 * entry; odd phases put them at offset 2, so a window takes a quadrant from each of four entries.
 * flipped is set in the phases whose bit 1 is clear.
 */
public class CellRules
{
	// Generations findPeriod tries before it gives up; about a second on a 64x64 grid.
	public static int periodLimit = 8192;
	
	public static void applyRule0(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(0, current, next, ruleSet);
	}
	
	public static void applyRule1(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(1, current, next, ruleSet);
	}
	
	public static void applyRule2(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(2, current, next, ruleSet);
	}
	
	public static void applyRule3(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(3, current, next, ruleSet);
	}
	
	public static void applyRule4(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(4, current, next, ruleSet);
	}
	
	public static void applyRule5(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(5, current, next, ruleSet);
	}
	
	public static void applyRule6(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(6, current, next, ruleSet);
	}
	
	public static void applyRule7(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(7, current, next, ruleSet);
	}
	
	public static void applyRule8(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(8, current, next, ruleSet);
	}
	
	public static void applyRule9(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(9, current, next, ruleSet);
	}
	
	public static void applyRule10(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(10, current, next, ruleSet);
	}
	
	public static void applyRule11(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(11, current, next, ruleSet);
	}
	
	public static void applyRule12(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(12, current, next, ruleSet);
	}
	
	public static void applyRule13(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(13, current, next, ruleSet);
	}
	
	public static void applyRule14(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(14, current, next, ruleSet);
	}
	
	public static void applyRule15(final int[][] current, final int[][] next, final PatternTable ruleSet) {
		applyPhase(15, current, next, ruleSet);
	}
	
	/**
	 * Writes every sub-cell of next from current. With offset 2 the window at entry [i][j] takes
	 * the bottom-right quadrant of [i][j], the bottom-left of [i+1][j], the top-right of [i][j+1]
	 * and the top-left of [i+1][j+1], and its result goes back to the same quadrants.
	 */
	private static void applyPhase(final int phase, final int[][] current, final int[][] next, final PatternTable ruleSet) {
		final int width = current.length;
		final int height = current[0].length;
		ruleSet.flipped = (phase & 2) == 0;
		for (int i = 0; i < width; ++i) {
			final int right = (i + 1) % width;
			for (int j = 0; j < height; ++j) {
				if ((phase & 1) == 0) {
					ruleSet.index = current[i][j];
					next[i][j] = ruleSet.lookupIndex();
					continue;
				}
				final int below = (j + 1) % height;
				ruleSet.index = (current[i][j] & 0x00330033) << 10 | (current[right][j] & 0x00CC00CC) << 6
						| (current[i][below] & 0x33003300) >>> 6 | (current[right][below] & 0xCC00CC00) >>> 10;
				final int result = ruleSet.lookupIndex();
				next[i][j] = next[i][j] & ~0x00330033 | (result & 0xCC00CC00) >>> 10;
				next[right][j] = next[right][j] & ~0x00CC00CC | (result & 0x33003300) >>> 6;
				next[i][below] = next[i][below] & ~0x33003300 | (result & 0x00CC00CC) << 6;
				next[right][below] = next[right][below] & ~0xCC00CC00 | (result & 0x00330033) << 10;
			}
		}
	}
	
	/**
	 * Runs the phases on copies of grid, as CellularGrid.step would from the current stepCounter,
	 * until every entry equals its start under mask, and logs the period or that none was found.
	 * The live grids, the counter and the display are left alone.
	 */
	public static void findPeriod(final int[][] grid, final int mask) {
		int[][] current = new int[grid.length][];
		int[][] next = new int[grid.length][grid[0].length];
		for (int i = 0; i < grid.length; ++i) {
			current[i] = grid[i].clone();
		}
		int counter = CellularGrid.stepCounter;
		for (int generation = 1; generation <= periodLimit; ++generation) {
			if (CellularGrid.reversed) {
				counter += CellularGrid.stepIncrement;
			}
			applyPhase(counter & 0xF, current, next, CellularGrid.ruleSet);
			if (!CellularGrid.reversed) {
				counter += CellularGrid.stepIncrement;
			}
			final int[][] previous = current;
			current = next;
			next = previous;
			if (matches(current, grid, mask)) {
				Log.log("Period: " + generation);
				return;
			}
		}
		Log.log("No period within " + periodLimit + " generations");
	}
	
	private static boolean matches(final int[][] grid, final int[][] start, final int mask) {
		for (int i = 0; i < grid.length; ++i) {
			for (int j = 0; j < grid[i].length; ++j) {
				if (((grid[i][j] ^ start[i][j]) & mask) != 0) {
					return false;
				}
			}
		}
		return true;
	}
}

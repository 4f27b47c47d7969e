/*
 * Checks CellularGrid.step against a slow reference that cuts every phase's 4x4 windows sub-cell
 * by sub-cell, and checks CellRules.findPeriod on a grid with one gas sub-cell. Both tests go
 * through CellularGrid's static grids, sizes, counter and direction, and they put back what they
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class CellRulesTest {
	// Every phase, forward and reversed, against the windows cut by hand: corners at sub-cell
	// offset 0 or 2, wrapping round the plane, each run through the PatternTable.
	@Test
	public void eachPhaseRunsItsWindowsThroughThePatternTable() {
		Random random = new Random(5);
		int[][] start = new int[6][5];
		for (int[] column : start) {
			for (int j = 0; j < column.length; j++) {
				// ANDing four random ints leaves each bit set with chance 1/16, so the grids are
				// sparse and the windows differ from one another.
				column[j] = random.nextInt() & random.nextInt() & random.nextInt() & random.nextInt();
			}
		}
		for (boolean reversed : new boolean[] {false, true}) {
			for (int phase = 0; phase < 16; phase++) {
				CellularGrid.reversed = reversed;
				CellularGrid.stepIncrement = reversed ? -1 : 1;
				int[][] expected = byWindows(phase, start);
				setGrid(start);
				// As in findPeriod, a reversed run adds the increment before it reads the phase,
				// so starting at phase + 1 with an increment of -1 runs this phase.
				CellularGrid.stepCounter = reversed ? phase + 1 : phase;
				CellularGrid.step();
				assertTrue("phase " + phase + (reversed ? " reversed" : ""), Arrays.deepEquals(expected, CellularGrid.nextGrid));
			}
		}
		CellularGrid.reversed = false;
		CellularGrid.stepIncrement = 1;
	}

	@Test
	public void findPeriodReportsTheGenerationsUntilTheGridReturns() {
		int[][] grid = new int[4][4];
		// Bit 21 is the gas bit above bit 5, and 5 = 15 - 2 - 4 * 2, so this is sub-cell (6, 10),
		// at offset 2 on both axes inside entry [1][2].
		grid[1][2] = 0x00200000; // one gas sub-cell
		setGrid(grid);
		CellularGrid.stepCounter = 3;
		int[][] live = CellularGrid.currentGrid;
		String log = findPeriod(-1);
		assertTrue(log, log.startsWith("Period: "));
		// findPeriod works on copies, so the live grid object, its contents and the counter come
		// through unchanged.
		assertSame(live, CellularGrid.currentGrid);
		assertTrue(Arrays.deepEquals(grid, live));
		assertEquals(3, CellularGrid.stepCounter);
		int period = Integer.parseInt(log.substring(8).trim());
		// Stepping the real grid for that many generations must reach the start only at the last
		// one, so the reported number is the first return.
		for (int generation = 1; generation <= period; generation++) {
			CellularGrid.step();
			int[][] previous = CellularGrid.currentGrid;
			CellularGrid.currentGrid = CellularGrid.nextGrid;
			CellularGrid.nextGrid = previous;
			assertEquals(generation == period, Arrays.deepEquals(grid, CellularGrid.currentGrid));
		}
		// With mask 0 every entry matches, so the first generation already counts as the period.
		assertEquals("Period: 1", findPeriod(0).trim());
		int limit = CellRules.periodLimit;
		CellRules.periodLimit = period - 1;
		assertTrue(findPeriod(-1).startsWith("No period"));
		CellRules.periodLimit = limit;
	}

	static String findPeriod(int mask) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Log.output = new PrintStream(out, true);
		CellRules.findPeriod(CellularGrid.currentGrid, mask);
		Log.output = System.out;
		return out.toString();
	}

	static void setGrid(int[][] grid) {
		CellularGrid.gridWidth = grid.length;
		CellularGrid.gridHeight = grid[0].length;
		CellularGrid.currentGrid = Arrays.stream(grid).map(int[]::clone).toArray(int[][]::new);
		CellularGrid.nextGrid = new int[grid.length][grid[0].length];
	}

	static int[][] byWindows(int phase, int[][] grid) {
		int width = 4 * grid.length, height = 4 * grid[0].length, offset = (phase & 1) * 2;
		int[][] next = new int[grid.length][grid[0].length];
		PatternTable table = CellularGrid.ruleSet;
		table.flipped = (phase & 2) == 0;
		for (int left = offset; left < width + offset; left += 4) {
			for (int top = offset; top < height + offset; top += 4) {
				table.index = 0;
				for (int x = 0; x < 4; x++) {
					for (int y = 0; y < 4; y++) {
						int bit = 15 - ((left + x) % width & 3) - 4 * ((top + y) % height & 3);
						int entry = grid[(left + x) % width >> 2][(top + y) % height >> 2] >>> bit & 0x10001;
						// Window sub-cell (x, y) goes to index bit 15 - x - 4y, the place it would
						// hold inside an entry, and the 0x10001 mask carries its gas bit 16 places
						// higher.
						table.index |= entry << 15 - x - 4 * y;
					}
				}
				int result = table.lookupIndex();
				for (int x = 0; x < 4; x++) {
					for (int y = 0; y < 4; y++) {
						int bit = 15 - ((left + x) % width & 3) - 4 * ((top + y) % height & 3);
						next[(left + x) % width >> 2][(top + y) % height >> 2] |= (result >>> 15 - x - 4 * y & 0x10001) << bit;
					}
				}
			}
		}
		return next;
	}
}

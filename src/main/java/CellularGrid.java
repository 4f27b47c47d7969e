/*
 * Keeps a cellular-automaton grid as two int arrays of packed cells, advances it by passing both
 * arrays and a shared PatternTable to one of sixteen CellRules methods picked by a counter, and
 * paints it through AWT Graphics. Each int holds a 4x4 block of sub-cells in its low 16 bits and a
 * second plane in its high 16 bits. Painting compares currentGrid with nextGrid and redraws only
 * the sub-cells that differ. resizeGrid allocates the arrays and must run before step or
 * paintGrid, and setCellSize derives the pixel sizes drawCell uses. All fields are static, so one
 * grid exists at a time.
 */
import java.awt.Color;
import java.awt.Graphics;

public class CellularGrid
{
	/**
	 * When true, GridCanvas.update skips advancing and painting and only copies offscreenImage to
	 * the screen; when false it paints straight onto the screen Graphics.
	 */
	public static boolean doubleBuffered = false;
	/**
	 * Indexed [x][y]; drawCell takes sub-cell colours from currentGrid and compares it with
	 * nextGrid to find changes.
	 */
	public static int[][] currentGrid;
	public static int[][] nextGrid;
	public static int[][] historyGrid;
	/**
	 * Sixteen slots filled by buildTables; a slot stays null when patternType is a negative value
	 * other than -1 to -4.
	 */
	public static RuleTable[] ruleTables;
	/**
	 * RuleTable.ruleCount and that value minus 1 and minus 2, refreshed by buildTables after
	 * RuleTable.configure.
	 */
	public static int tableLength;
	public static int tableLengthMinus1;
	public static int tableLengthMinus2;
	/**
	 * bitMask is always (1 << bitShift) - 1, since computeMask sets both together.
	 */
	public static int bitMask;
	public static int bitShift;
	public static boolean reversed = false;
	public static int stepIncrement = 1;
	public static int stepCounter;
	/**
	 * When true, paintGrid clears to black and redraws every cell through flipAndDraw instead of
	 * only the changes.
	 */
	public static boolean needsRedraw = true;
	public static Graphics graphics;
	/**
	 * Scratch values for drawCell: the two cells being compared and the palette index chosen for
	 * one sub-cell.
	 */
	public static int currentCell;
	public static int newCell;
	public static int colorIndex;
	/**
	 * Palette index last passed to setColor, so drawCell skips repeated setColor calls; paintGrid
	 * resets it to -1 on each call.
	 */
	public static int lastColorIndex;
	public static int gridWidth;
	public static int gridHeight;
	/**
	 * Extra full redraws: paintGrid decrements it on each full redraw and clears needsRedraw once
	 * it drops below 0.
	 */
	public static int fadeCounter;
	/**
	 * Pixel origin of the grid inside the current Graphics: GridCanvas sets its centring origin
	 * when painting the screen and 0 when drawing into the offscreen image.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Pixel side of one cell, which holds 4x4 sub-cells; setCellSize keeps it at least 1.
	 */
	public static int cellSize = 4;
	public static int cellSizeMinus1;
	public static int cellSizeSum;
	public static int halfCellMinus1;
	public static int halfCell;
	public static int quarterCell;
	public static int quarterCellMinus1;
	/**
	 * cellSizeInitial and halfCellSaved keep setCellSize's values before clamping, so a size of 1
	 * leaves halfCellSaved at 0.
	 */
	public static int cellSizeInitial;
	public static int halfCellSaved;
	public static int halfCellMinusSaved;
	/**
	 * Chooses bitShift in computeMask, the RuleTable arguments in buildTables, and whether
	 * paintGrid draws cells at all; only style 1 draws them.
	 */
	public static int renderStyle = 1;
	public static int renderVariant;
	/**
	 * Static loop counters shared by clearGrid, copyDegenerate, buildTables and the drawing
	 * methods; drawCell takes its cell position from them rather than from arguments.
	 */
	public static int colIndex;
	public static int rowIndex;
	public static int row;
	public static int col;
	/**
	 * resizeGrid divides this by the width to get the first cell size: 512 / 128 gives 4.
	 */
	public static int pixelBudget = 512;
	public static Color[] palette;
	/**
	 * Only 0 draws cells in paintGrid; 2 makes GridCanvas copy the offscreen image to the screen
	 * even when unbuffered.
	 */
	public static int viewMode = 0;
	/**
	 * Values 0 and up are passed to each RuleTable; -1 to -4 pick fixed argument lists in
	 * buildTables.
	 */
	public static int patternType = 30;
	public static PatternTable ruleSet = new PatternTable(0);
	public static int[] patternResults;
	
	static {
		// Built once when the class loads, so step can pass ruleSet to the rule methods without
		// further setup.
		ruleSet.buildTable();
	}

	public CellularGrid()
	{
	}
	
	/**
	 * Allocates the grid first, then the 512-colour palette that drawCell indexes.
	 */
	public static void setupDisplay(final int gridWidth, final int gridHeight) {
		resizeGrid(gridWidth, gridHeight);
		palette = new Color[512];
		// The formula below would make index 0 black; dark grey lets empty sub-cells show against
		// the black area that paintGrid clears to.
		palette[0] = new Color(64, 64, 64);
		
		int i;
		// Index bits 0-2, 3-5 and 6-8 give red, green and blue, each scaled by 32 to a range of
		// 0..224: 511 gives (224, 224, 224) and 0xbf gives (224, 224, 64).
		for (i = 1; i < 512; ++i) {
			palette[i] = new Color(
				(i & 0x7) * 32,
				(i & 0x38) * 4,
				(i & 0x1C0) / 2
			);
		}
	}
	
	public static void resizeGrid(final int width, final int height) {
		gridWidth = width;
		gridHeight = height;
		// Integer division: a width of 100 gives 512 / 100 = 5, a width over 512 gives 0, which
		// setCellSize raises to 1, and a width of 0 throws ArithmeticException.
		setCellSize(pixelBudget / width);
		currentGrid = new int[gridWidth][gridHeight];
		nextGrid = new int[gridWidth][gridHeight];
		
		for (int x = 0; x < gridWidth; ++x) {
			for (int y = 0; y < gridHeight; ++y) {
				currentGrid[x][y] = 0;
				nextGrid[x][y] = 0;
			}
		}
		
		// clearGrid also sets needsRedraw, so the next paint redraws the whole grid.
		clearGrid();
	}
	
	/**
	 * For sizes of 8 and up, each sub-cell rectangle is quarterCell - 1 pixels, leaving a 1-pixel
	 * gap. For 16, quarterCell is 4 and the rectangles are 3 wide at offsets 0, 4, 8 and 12. Below
	 * 8 quarterCell is at most 1 and the gap is dropped, and below 4 quarterCell is 0, so sub-cells
	 * draw nothing.
	 */
	public static void setCellSize(final int size) {
		cellSize = size;
		// halfCell and quarterCell come from the unclamped size, so sizes 0 to 3 leave quarterCell
		// at 0 even after cellSize is raised to 1.
		halfCell = cellSize >> 1;
		quarterCell = cellSize >> 2;
		cellSizeSum = halfCell + quarterCell;
		cellSizeInitial = cellSize;
		halfCellSaved = halfCell;
		halfCellMinusSaved = halfCellMinus1;
		if (halfCellSaved < 3) {
			++halfCellMinusSaved;
		}
		// halfCell must stay at least 1 because GridCanvas divides mouse coordinates by it.
		if (halfCell < 1) {
			halfCell = 1;
		}
		if (cellSize < 1) {
			cellSize = 1;
		}
		cellSizeMinus1 = cellSize - 1;
		halfCellMinus1 = halfCell - 1;
		quarterCellMinus1 = quarterCell - 1;
		// The same no-gap rule covers the other two values: size 2 keeps cellSizeMinus1 at 2, and
		// size 3 keeps halfCellMinus1 equal to halfCell, which is 1.
		if (cellSize < 3) {
			cellSizeMinus1 = cellSize;
		}
		if (cellSize < 4) {
			halfCellMinus1 = halfCell;
		}
		if (cellSize < 8) {
			quarterCellMinus1 = quarterCell;
		}
	}
	
	public static void clearGrid() {
		for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
			for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0; ) {
				// Only currentGrid is zeroed, both planes at once; nextGrid keeps its values until
				// something such as flipAndDraw rewrites it.
				CellularGrid.currentGrid[colIndex][rowIndex] &= 0;
			}
		}
		
		CellularGrid.needsRedraw = true;
	}
	
	
	/**
	 * stepCounter & 0xF picks one of 16 rule variants. With stepIncrement 1 they rotate 0..15, and
	 * with 16 the same variant repeats. Negative counters still land in 0..15. When reversed, the
	 * counter moves before the choice, otherwise after it.
	 */
	public final static void step() {
		if (reversed) {
			stepCounter += stepIncrement;
		}
		
		// A grid one cell wide or high skips the rules and is copied into nextGrid, and
		// stepCounter still moves afterwards.
		if (gridWidth == 1 || gridHeight == 1) {
			copyDegenerate();
		}
		else {
			switch (stepCounter & 0xF) {
			case 0:
				CellRules.applyRule0(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 1:
				CellRules.applyRule1(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 2:
				CellRules.applyRule2(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 3:
				CellRules.applyRule3(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 4:
				CellRules.applyRule4(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 5:
				CellRules.applyRule5(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 6:
				CellRules.applyRule6(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 7:
				CellRules.applyRule7(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 8:
				CellRules.applyRule8(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 9:
				CellRules.applyRule9(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 10:
				CellRules.applyRule10(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 11:
				CellRules.applyRule11(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 12:
				CellRules.applyRule12(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 13:
				CellRules.applyRule13(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 14:
				CellRules.applyRule14(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			case 15:
				CellRules.applyRule15(currentGrid, nextGrid, CellularGrid.ruleSet);
				break;
			}
		}
		
		if (!reversed) {
			stepCounter += stepIncrement;
		}
	}
	
	// Grids that are one cell wide or high are copied unchanged.
	public final static void copyDegenerate() {
		// When called from step, one side is 1: the 1x1 case copies the single cell, and the
		// branches below copy the one row or the one column.
		if ((CellularGrid.gridWidth == 1) & CellularGrid.gridHeight == 1) {
			CellularGrid.nextGrid[0][0] = CellularGrid.currentGrid[0][0];
		}
		else {
			if (CellularGrid.gridHeight == 1) {
				for (colIndex = 0; colIndex < CellularGrid.gridWidth; ++colIndex) {
					CellularGrid.nextGrid[colIndex][0] = CellularGrid.currentGrid[colIndex][0];
				}
			}
			else if (CellularGrid.gridWidth == 1) {
				for (rowIndex = 0; rowIndex < CellularGrid.gridHeight; ++rowIndex) {
					CellularGrid.nextGrid[0][rowIndex] = CellularGrid.currentGrid[0][rowIndex];
				}
			}
		}
	}
	
	public static final void buildTables() {
		R2D.repaintCanvas("Calculating tables");
		CellularGrid.ruleTables = new RuleTable[16];
		// computeMask must run before RuleTable.configure, which takes the bitShift it sets, and
		// ruleCount is read only after configure.
		computeMask();
		RuleTable.configure(CellularGrid.bitShift);
		// Only renderStyle 1 sets renderVariant (to 4); other styles keep its previous value, 0 at
		// start.
		switch (renderStyle) {
		case 1:
			renderVariant = 4;
			break;
		}
		tableLength = RuleTable.ruleCount;
		tableLengthMinus1 = tableLength - 1;
		tableLengthMinus2 = tableLength - 2;
		for (colIndex = 0; colIndex < 16; ++colIndex) {
			// Progress in percent: passes 0, 1 and 15 report 0, 6 and 93, and 100 follows the
			// loop.
			R2D.repaintCanvasAt(colIndex * 100 / 16);
			// Values 0 and up give every slot a RuleTable of that pattern; -1 to -4 use fixed
			// lists, with -1, -3 and -4 taking a length derived from tableLength.
			if (patternType >= 0) {
				CellularGrid.ruleTables[colIndex] = new RuleTable(patternType);
			}
			else {
				if (patternType == -1) {
					CellularGrid.ruleTables[colIndex] = new RuleTable(0, 1, 1, tableLengthMinus2, 0, 0, 0, 0, 0, 0);
				}
				if (patternType == -2) {
					if (renderStyle == 0 || renderStyle == 4) {
						CellularGrid.ruleTables[colIndex] = new RuleTable(1, 1, 1, 0, 0, 0, 0, 1, 0, 0);
					}
					else {
						CellularGrid.ruleTables[colIndex] = new RuleTable(1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
					}
				}
				if (patternType == -3) {
					CellularGrid.ruleTables[colIndex] = new RuleTable(0, 1, 0, tableLengthMinus1, 0, 0, 0, 0, renderVariant, 0);
				}
				if (patternType == -4) {
					CellularGrid.ruleTables[colIndex] = new RuleTable(0, 0, 0, tableLength, 1, 1, 0, 0, renderVariant, 0);
				}
			}
		}
		R2D.repaintCanvasAt(100);
		if (CellularGrid.patternType == 6 || CellularGrid.patternType == 5) {}
		R2D.markDirtyAndRepaint();
		// restart sets lastCellFit to -1, so the next GridCanvas.update rebuilds the cell size and
		// buffer and skips one paint.
		GridCanvas.restart();
	}
	
	// A cell holds a 4x4 block of sub-cells in its low 16 bits and a second
	// state in its high 16 bits; only sub-cells that differ from the previous
	// frame are repainted.
	private static void drawCell() {
		currentCell = CellularGrid.currentGrid[colIndex][rowIndex];
		newCell = CellularGrid.nextGrid[colIndex][rowIndex];
		
		// A set bit in diff marks a sub-cell whose low or high plane differs between the two
		// grids; each test below pairs one low bit with the bit 16 above it.
		int diff = currentCell ^ newCell;
		
		// Low bits map to sub-cells as bit 15 - 4*row - col, so the top row is bits 15..12 from
		// left to right; offsets are 0, quarterCell, halfCell and halfCell + quarterCell, evenly
		// spaced when cellSize is a multiple of 4.
		if ((diff & 0x80008000) != 0) {
			// Colour comes from currentCell alone: low bit set gives 511, otherwise high bit set
			// gives 0xbf, otherwise 0.
			colorIndex = (0x8000 & currentCell) == 0 ? ((0x80000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			// Sides of quarterCellMinus1 keep the gap set by setCellSize; at cellSize 16 this is a
			// 3x3 square at (0, 0) within the cell.
			graphics.fillRect(offsetX + colIndex * cellSize, offsetY + rowIndex * cellSize, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x40004000) != 0) {
			colorIndex = (0x4000 & currentCell) == 0 ? ((0x40000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + quarterCell, offsetY + rowIndex * cellSize, quarterCellMinus1, quarterCellMinus1);
		}
		// Bit 11 starts the second row, drawn one quarterCell down.
		if ((diff & 0x8000800) != 0) {
			colorIndex = (0x800 & currentCell) == 0 ? ((0x8000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize, offsetY + rowIndex * cellSize + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x4000400) != 0) {
			colorIndex = (0x400 & currentCell) == 0 ? ((0x4000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + quarterCell, offsetY + rowIndex * cellSize + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x20002000) != 0) {
			colorIndex = (0x2000 & currentCell) == 0 ? ((0x20000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell, offsetY + rowIndex * cellSize, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x10001000) != 0) {
			colorIndex = (0x1000 & currentCell) == 0 ? ((0x10000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell + quarterCell, offsetY + rowIndex * cellSize, quarterCellMinus1, quarterCellMinus1);
		}
		// Bit 9 is row 1, column 2 (15 - 4 - 2 = 9), so it sits halfCell right and quarterCell
		// down.
		if ((diff & 0x2000200) != 0) {
			colorIndex = (0x200 & currentCell) == 0 ? ((0x2000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell, offsetY + rowIndex * cellSize + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x1000100) != 0) {
			colorIndex = (0x100 & currentCell) == 0 ? ((0x1000000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell + quarterCell, offsetY + rowIndex * cellSize + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		// Bit 7 starts the third row, drawn halfCell down.
		if ((diff & 0x800080) != 0) {
			colorIndex = (0x80 & currentCell) == 0 ? ((0x800000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize, offsetY + rowIndex * cellSize + halfCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x400040) != 0) {
			colorIndex = (0x40 & currentCell) == 0 ? ((0x400000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + quarterCell, offsetY + rowIndex * cellSize + halfCell, quarterCellMinus1, quarterCellMinus1);
		}
		// Bits 3..0 form the bottom row, drawn halfCell + quarterCell down.
		if ((diff & 0x80008) != 0) {
			colorIndex = (0x8 & currentCell) == 0 ? ((0x80000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize, offsetY + rowIndex * cellSize + halfCell + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x40004) != 0) {
			colorIndex = (0x4 & currentCell) == 0 ? ((0x40000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + quarterCell, offsetY + rowIndex * cellSize + halfCell + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x200020) != 0) {
			colorIndex = (0x20 & currentCell) == 0 ? ((0x200000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell, offsetY + rowIndex * cellSize + halfCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x100010) != 0) {
			colorIndex = (0x10 & currentCell) == 0 ? ((0x100000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell + quarterCell, offsetY + rowIndex * cellSize + halfCell, quarterCellMinus1, quarterCellMinus1);
		}
		if ((diff & 0x20002) != 0) {
			colorIndex = (0x2 & currentCell) == 0 ? ((0x20000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell, offsetY + rowIndex * cellSize + halfCell + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
		// Bit 0 is the bottom-right sub-cell.
		if ((diff & 0x10001) != 0) {
			colorIndex = (0x1 & currentCell) == 0 ? ((0x10000 & currentCell) == 0 ? 0 : 0xbf) : 511;
			if (colorIndex != lastColorIndex) {
				graphics.setColor(palette[colorIndex]);
				lastColorIndex = colorIndex;
			}
			graphics.fillRect(offsetX + colIndex * cellSize + halfCell + quarterCell, offsetY + rowIndex * cellSize + halfCell + quarterCell, quarterCellMinus1, quarterCellMinus1);
		}
	}
	
	// Forces every sub-cell to count as changed, then draws it.
	private static void flipAndDraw() {
		// ~ makes all 32 bits differ, so all sixteen tests in drawCell pass; nextGrid for this
		// cell is left holding the complement.
		CellularGrid.nextGrid[colIndex][rowIndex] = ~CellularGrid.currentGrid[colIndex][rowIndex];
		drawCell();
	}
	
	public final static void paintGrid(final Graphics graphics) {
		// Kept in the static field because drawCell reads it from there.
		CellularGrid.graphics = graphics;
		// -1 matches no palette index, so the first drawn sub-cell always sets the colour.
		lastColorIndex = -1;
		if (CellularGrid.needsRedraw) {
			CellularGrid.graphics.setColor(Color.black);
			// Clears a 9999 by 9999 area from the Graphics origin before every cell is redrawn.
			CellularGrid.graphics.fillRect(0, 0, 9999, 9999);
			// Cells are drawn only for viewMode 0 with renderStyle 1.
			switch (CellularGrid.viewMode) {
			case 0:
				switch (renderStyle) {
				case 1:
					for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
						for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0; ) {
							flipAndDraw();
						}
					}
					break;
				}
				break;
			case 1:
				switch (renderStyle) {
				case 1:
				case 3:
					for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
						for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0; ) {}
					}
					break;
				}
				break;
			}
			// With fadeCounter at 1, as GridCanvas.update sets it, this paint leaves it at 0 and
			// keeps needsRedraw, and the next takes it to -1 and clears the flag: two full
			// redraws.
			if (--fadeCounter < 0) {
				needsRedraw = false;
			}
		}
		
		else {
			switch (CellularGrid.viewMode) {
			case 0:
				switch (renderStyle) {
				case 1:
					// With R2D.showEvery nonzero every sub-cell is redrawn each frame; otherwise
					// drawCell redraws only changes and relies on the pixels left by the last
					// frame, since nothing is cleared here.
					if (R2D.showEvery != 0) {
						for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
							for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0;) {
								flipAndDraw();
							}
						}						
					}
					else {
						for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
							for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0; ) {
								drawCell();
							}
						}						
					}
					break;
				}
				break;
			case 1:
				switch (renderStyle) {
				case 1:
				case 3:
					for (colIndex = CellularGrid.gridWidth; colIndex-- > 0; ) {
						for (rowIndex = CellularGrid.gridHeight; rowIndex-- > 0; ) {}
					}
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Maps renderStyle to bitShift: style 1 gives 4 and bitMask 15, style 2 gives 6 and 63; a
	 * style not listed keeps the previous bitShift.
	 */
	public static int computeMask() {
		switch (renderStyle) {
		case 0:
		case 4:
		case 5:
			CellularGrid.bitShift = 3;
			break;
		case 1:
		case 6:
			CellularGrid.bitShift = 4;
			break;
		case 2:
			CellularGrid.bitShift = 6;
			break;
		case 3:
			CellularGrid.bitShift = 1;
			break;
		}
		CellularGrid.bitMask = (1 << CellularGrid.bitShift) - 1;
		return bitMask;
	}
}

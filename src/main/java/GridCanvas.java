/*
 * Shows the cellular grid on an AWT Canvas, picks a cell size that fits the canvas, runs a frame
 * on each update and turns mouse events into commands queued on R2D. update measures the canvas
 * and computeLayout derives cellFit and a centred origin. When cellFit changes, setCellSize and
 * createBuffer rebuild the pixel sizes and the offscreen image. Unbuffered, update advances a
 * frame when R2D.stepping is 0, runs queued commands and paints straight onto the screen Graphics.
 * restart makes the next update rebuild the layout and skip one paint.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class GridCanvas extends Canvas implements MouseListener, MouseMotionListener
{
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static int originX = 4;
	public static int originY = 4;
	public static int canvasWidth;
	public static int canvasHeight;
	public static Dimension canvasSize = new Dimension();
	public static int availableWidth;
	public static int availableHeight;
	public static int cellFitX;
	public static int cellFitY;
	/**
	 * -99 differs from any fit computed from a non-negative size, so the first update always sets
	 * the cell size and buffer.
	 */
	public static int lastCellFit = -99;
	public static int cellFit;
	/**
	 * Set by restart; update then skips paintGrid once and clears it.
	 */
	public static boolean skipNextUpdate;
	
	public final void createBuffer() {
		// Image size is grid size times cellSize: a 100 by 80 grid at 8 pixels gives 800 by 640.
		canvasWidth = CellularGrid.gridWidth * CellularGrid.cellSize;
		canvasHeight = CellularGrid.gridHeight * CellularGrid.cellSize;
		if (false) {
			canvasHeight = canvasHeight - (canvasHeight >>> 2) + (CellularGrid.cellSize >>> 2);
			canvasWidth += CellularGrid.cellSize >>> 1;
		}
		offscreenImage = this.createImage(canvasWidth, canvasHeight);
		initGraphics();
		CellularGrid.needsRedraw = true;
	}
	
	public final static void initGraphics() {
		// Offsets are 0 because drawing into the image starts at its own origin.
		offscreenGraphics = offscreenImage.getGraphics();
		CellularGrid.offsetX = 0;
		CellularGrid.offsetY = 0;
	}
	
	public static final void restart() {
		// -1 differs from any fit computeLayout can give, so the next update rebuilds the cell
		// size and buffer.
		lastCellFit = -1;
		computeLayout();
		skipNextUpdate = true;
		CellularGrid.needsRedraw = true;
	}
	
	// Picks the largest cell size (a multiple of 4) that fits and centres the grid.
	public static void computeLayout() {
		availableWidth = canvasSize.width;
		availableHeight = canvasSize.height;
		// Whole pixels per cell, rounded down to a multiple of 4 so quarterCell divides cells
		// evenly: 830 / 100 = 8 stays 8 and 600 / 80 = 7 becomes 4, so cellFit is 4.
		cellFitX = (availableWidth / CellularGrid.gridWidth) >>> 2 << 2;
		cellFitY = (availableHeight / CellularGrid.gridHeight) >>> 2 << 2;
		cellFit = cellFitX > cellFitY ? cellFitY : cellFitX;
		// Centres on the current CellularGrid.cellSize plus half a cell: at cellSize 4, 100
		// columns and width 830, this gives 415 - (402 >>> 1) = 214.
		originX = (availableWidth >> 1) - (CellularGrid.cellSize * CellularGrid.gridWidth + (CellularGrid.cellSize >>> 1) >>> 1);
		originY = (availableHeight >> 1) - (CellularGrid.cellSize * CellularGrid.gridHeight + (CellularGrid.cellSize >>> 2) >>> 1);
		if (false) {
			originY += CellularGrid.cellSize * CellularGrid.gridHeight >>> 3;
		}
	}
	
	@Override
	public final void update(final Graphics graphics) {
		// Unbuffered, offscreenGraphics points at the screen Graphics. The offscreen image is
		// copied out only when double buffered or in viewMode 2.
		if (!CellularGrid.doubleBuffered) {
			offscreenGraphics = graphics;
		}
		// When the fit changes, the cell sizes and buffer are rebuilt and the screen cleared;
		// fadeCounter 1 then gives two full redraws.
		canvasSize = getSize();
		computeLayout();
		if (cellFit != lastCellFit) {
			lastCellFit = cellFit;
			CellularGrid.setCellSize(cellFit);
			createBuffer();
			graphics.setColor(Color.black);
			graphics.fillRect(0, 0, 9999, 9999);
			CellularGrid.needsRedraw = true;
			CellularGrid.fadeCounter = 1;
		}
		
		if (!CellularGrid.doubleBuffered) {
			CellularGrid.offsetX = originX;
			CellularGrid.offsetY = originY;
			if (R2D.stepping == 0) {
				R2D.advanceFrame();
			}
			
			if (R2D.commandCount != 0) {
				R2D.processCommands();
			}
			
			// After restart one paint is skipped, while the stats still update.
			if (!skipNextUpdate) {
				CellularGrid.paintGrid(graphics);
			}
			else {
				skipNextUpdate = false;
			}
			R2D.updateStats();
		}
		
		// Offsets return to 0 so later drawing into the image starts at its origin.
		if (CellularGrid.doubleBuffered || CellularGrid.viewMode == 2) {
			CellularGrid.offsetX = 0;
			CellularGrid.offsetY = 0;
			graphics.drawImage(offscreenImage, originX, originY, this);
		}
	}
	
	@Override
	public final void paint(final Graphics graphics) {
		// AWT calls paint when the whole area must be redrawn, so every cell is marked for redraw
		// first.
		CellularGrid.needsRedraw = true;
		update(graphics);
	}
	
	// Converts a screen y coordinate to half-cell units.
	public final int toGridY(int y) {
		if (false) {
			return 4 * (y - originY) / 3 / CellularGrid.halfCell;
		}
		else {
			return (y - originY) / CellularGrid.halfCell;
		}
	}
	
	@Override
	public final void mouseReleased(final MouseEvent event) {
		// Division truncates toward zero, so points less than one halfCell left of or above the
		// origin also map to 0; press and release queue the same command 1 and differ only in
		// pendingPaint.
		R2D.pendingPaint = 0;
		R2D.queueCommand(1, (event.getX() - originX) / CellularGrid.halfCell, toGridY(event.getY()));
	}
	
	@Override
	public final void mousePressed(final MouseEvent event) {
		R2D.pendingPaint = 1;
		R2D.queueCommand(1, (event.getX() - originX) / CellularGrid.halfCell, toGridY(event.getY()));
	}
	
	@Override
	public final void mouseDragged(final MouseEvent event) {
		R2D.queueCommand(2, (event.getX() - originX) / CellularGrid.halfCell, toGridY(event.getY()));
	}
	
	@Override
	public final void mouseClicked(final MouseEvent event) {
	}
	
	@Override
	public final void mouseEntered(final MouseEvent event) {
		R2D.queueCommand(3, (event.getX() - originX) / CellularGrid.halfCell, toGridY(event.getY()));
	}
	
	@Override
	public final void mouseExited(final MouseEvent event) {
	}
	
	@Override
	public final void mouseMoved(final MouseEvent event) {
	}
	
	public GridCanvas(final R2D applet) {
		// The canvas listens to its own mouse and mouse-motion events.
		addMouseMotionListener(this);
		addMouseListener(this);
	}
}

/*
 * Starts the whole program once, finds its AppletFrame, and then drives it the way a user would:
 * selections, checkbox ticks, button presses and mouse events are dispatched on the event thread,
 * and the test waits until R2D's command queue is empty. The tests run in name order against one
 * shared program, so several of them put back the settings they change. runForwardUnbuffered
 * returns the program to running, forward and unbuffered before each test, and checks poll labels
 * and static fields with a time limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The jobs of shared/JOBS.md through the program that R2D.main starts, driven by the events its
// controls and menu send. Unbuffered, the event thread steps the grid, so work done on it is not
// interleaved with a generation.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramJobsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static AppletFrame frame;
	// false once the canvas, which may be painted (and step the grid) from then on, came before the seeds
	static volatile boolean seedsBeforeCanvas = true;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The listener is added before main so that it sees the canvas being added; if R2D.seeds
		// is still null at that moment, the canvas came first.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == ContainerEvent.COMPONENT_ADDED && ((ContainerEvent) e).getChild() instanceof GridCanvas && R2D.seeds == null) seedsBeforeCanvas = false;
		}, AWTEvent.CONTAINER_EVENT_MASK);
		R2D.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof AppletFrame) frame = (AppletFrame) f;
		}
	}

	@Before
	public void runForwardUnbuffered() throws Exception {
		// Reverse and buffering are switched off only when they are on, because tick sends its
		// event whatever the box's state.
		setPaused(false);
		if (CellularGrid.reversed) tick(R2D.reverseCheck, false);
		if (CellularGrid.doubleBuffered) tick(R2D.doubleBufferCheck, false);
	}

	@Test
	public void job01StartOpensTheWindowAndRuns() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue("seeds made before the canvas is added", seedsBeforeCanvas);
		assertEquals("cells", R2D.startChoice.choice.getSelectedItem());
		// the applet is laid out at the frame's size, so the cells are drawn at once
		assertTrue(R2D.canvas.getWidth() > 400);
		waitFor("first frame", () -> R2D.generationLabel.getText().matches("\\d+"));
		waitFor("cells drawn", () -> GridCanvas.cellFit >= 4);
		int first = generation();
		// More than 32 generations past the first reading shows that the grid keeps stepping and
		// is not just painted once.
		waitFor("generation counts up", () -> generation() > first + 32);
		waitFor("time/gen shown", () -> !R2D.timeLabel.getText().equals("0  "));
		// laid out again, as after a window resize, the labels keep room for longer counts
		setPaused(true);
		press(R2D.restartButton);
		onEdt(() -> {
			R2D.generationLabel.invalidate();
			R2D.timeLabel.invalidate();
			frame.validate();
		});
		assertTrue("generation label width", fits(R2D.generationLabel, "XXXXXX"));
		assertTrue("time label width", fits(R2D.timeLabel, "0  "));
		setPaused(false);
	}

	static boolean fits(Label label, String text) {
		return label.getWidth() >= label.getFontMetrics(label.getFont()).stringWidth(text);
	}

	@Test
	public void job02PaintWithTheMouse() throws Exception {
		choose(R2D.sizeChoice, "32x32 (x4)");
		setPaused(true);
		onEdt(R2D::clearGrid);
		// Each pair is a click kind's value and the value entry [3][3] should hold after a click
		// with it; the kinds act in turn on the same entry, so each one starts from what the one
		// before left.
		int[][] clicks = {{0, 0xFFFF}, {3, 0xFFFFFFFF}, {4, 0xFFFF}, {1, 0}, {3, 0xFFFF0000}, {2, 0}};
		for (int[] click : clicks) {
			choose(R2D.clickChoice, R2D.clickChoice.findName(click[0]));
			click(3, 3);
			assertEquals(R2D.clickChoice.findName(click[0]), click[1], CellularGrid.currentGrid[3][3]);
		}
		choose(R2D.clickChoice, "create");
		// A drag from entry 2 to entry 12 along row 10 must fill every entry in between, not only
		// the two ends.
		mouse(MouseEvent.MOUSE_PRESSED, 2, 10);
		mouse(MouseEvent.MOUSE_DRAGGED, 12, 10);
		mouse(MouseEvent.MOUSE_RELEASED, 12, 10);
		settle();
		for (int x = 2; x <= 12; x++) assertEquals(0xFFFF, CellularGrid.currentGrid[x][10]);
		// painted counts the non-zero entries left by one click with each use option on a cleared
		// grid.
		int[] painted = new int[5];
		for (int use = 0; use < 5; use++) {
			choose(R2D.useChoice, R2D.useChoice.findName(use));
			onEdt(R2D::clearGrid);
			click(16, 16);
			painted[use] = (int) Arrays.stream(CellularGrid.currentGrid).flatMapToInt(Arrays::stream).filter(v -> v != 0).count();
		}
		choose(R2D.useChoice, "a pencil");
		assertEquals(1, painted[0]);
		assertTrue(Arrays.toString(painted), painted[1] > 1 && painted[2] > 1 && painted[3] > 1 && painted[4] > painted[1]);
		// a label equal in text, though another String, finds its option
		assertEquals(2, R2D.clickChoice.findValue(new String("destroy")));
	}

	@Test
	public void job03SizeList() throws Exception {
		setPaused(true);
		choose(R2D.sizeChoice, "16x16 (x4)");
		assertEquals(16, CellularGrid.currentGrid.length);
		assertEquals(16, CellularGrid.currentGrid[0].length);
		// After the size change the start pattern must still be drawn, and the check wants bits 8
		// to 15 of entry [0][0] set.
		assertEquals(0xFF00, CellularGrid.currentGrid[0][0] & 0xFF00);
		// The entry coordinates (a, b) of every seed must fall inside the new 16x16 grid.
		for (IntTriple seed : R2D.seeds) assertTrue(seed.a < 16 && seed.b < 16);
		// at 6 pixels a cell, as resizeGrid gives widths near 85, the sub-cells are still drawn
		BufferedImage small = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		// The grid is painted into a 96x96 image from offset 0, and one light pixel is enough to
		// show that sub-cells were drawn at 6 pixels a cell.
		onEdt(() -> {
			CellularGrid.setCellSize(6);
			CellularGrid.needsRedraw = true;
			CellularGrid.offsetX = CellularGrid.offsetY = 0;
			CellularGrid.paintGrid(small.getGraphics());
			GridCanvas.restart();
		});
		assertTrue(lightPixels(small) > 0);
	}

	@Test
	public void job04ResizeFromTheFields() throws Exception {
		// A size of 20 by 12 is taken as typed; after that, an unreadable width falls back to 32
		// while the height stays at 12.
		onEdt(() -> { R2D.xField.setText("20"); R2D.yField.setText("12"); });
		press(R2D.resizeButton);
		assertEquals(20, CellularGrid.currentGrid.length);
		assertEquals(12, CellularGrid.currentGrid[0].length);
		onEdt(() -> R2D.xField.setText("abc"));
		press(R2D.resizeButton);
		assertEquals(32, CellularGrid.currentGrid.length);
		assertEquals(12, CellularGrid.currentGrid[0].length);
		// sizes below 1 are taken as 32 too
		onEdt(() -> { R2D.xField.setText("0"); R2D.yField.setText("-3"); });
		press(R2D.resizeButton);
		assertEquals(32, CellularGrid.currentGrid.length);
		assertEquals(32, CellularGrid.currentGrid[0].length);
	}

	@Test
	public void job05DelayBetweenFrames() throws Exception {
		choose(R2D.delayChoice, "200");
		// At 200 ms a frame, one second allows about five generations, so a limit of 8 leaves
		// slack for timing.
		int slow = generationsIn(1000);
		choose(R2D.delayChoice, "0");
		assertTrue("gens at 200 ms: " + slow, slow <= 8);
		assertTrue(generationsIn(1000) > 50);
	}

	@Test
	public void job06StartWithAndRestart() throws Exception {
		setPaused(true);
		choose(R2D.startChoice, "stripes");
		// drawn keeps the stripes pattern, so Restart on the cleared grid must bring back exactly
		// that pattern with the counter at 0.
		int[][] drawn = copy(CellularGrid.currentGrid);
		assertEquals(0xEEEE, drawn[0][1]);
		assertEquals(0x3333, drawn[1][1]);
		onEdt(R2D::clearGrid);
		press(R2D.restartButton);
		assertTrue(Arrays.deepEquals(drawn, CellularGrid.currentGrid));
		assertEquals(0, CellularGrid.stepCounter);
		// on a grid too low for the wall's frame, the frame's points off the grid are skipped
		onEdt(() -> { R2D.xField.setText("32"); R2D.yField.setText("4"); });
		press(R2D.resizeButton);
		choose(R2D.startChoice, "wall");
		// 0xF is bits 0 to 3, the last sub-cell row of entry [0][3], which is the grid's last row
		// when the grid is 4 entries high.
		assertEquals(0xF, CellularGrid.currentGrid[0][3]);
		choose(R2D.startChoice, "cells");
		choose(R2D.sizeChoice, "32x32 (x4)");
	}

	@Test
	public void job07DoubleBuffering() throws Exception {
		// When buffered, a worker steps the grid and draws into GridCanvas.offscreenImage, so the
		// test waits for both the count to rise and a light pixel to appear in that image.
		tick(R2D.doubleBufferCheck, true);
		assertTrue(CellularGrid.doubleBuffered);
		int first = generation();
		waitFor("worker steps", () -> generation() > first + 32);
		waitFor("grid in the image", () -> lightPixels((BufferedImage) GridCanvas.offscreenImage) > 0);
		tick(R2D.doubleBufferCheck, false);
		assertFalse(CellularGrid.doubleBuffered);
		int second = generation();
		waitFor("event thread steps", () -> generation() > second + 32);
	}

	@Test
	public void job08PauseStepAndCancel() throws Exception {
		setPaused(true);
		int paused = generation();
		Thread.sleep(300);
		assertEquals(paused, generation());
		assertTrue(R2D.stepButton.isEnabled());
		step("5");
		assertEquals(paused + 5, generation());
		step("x");
		assertEquals(paused + 6, generation());
		// A size of 0 keeps running until Step is pressed again, and that second press cancels the
		// run and gives the button back its label.
		onEdt(() -> R2D.stepField.setText("0"));
		press(R2D.stepButton);
		waitFor("runs until cancelled", () -> generation() > paused + 50);
		press(R2D.stepButton);
		assertEquals("Step", R2D.stepButton.getLabel());
		int cancelled = generation();
		Thread.sleep(300);
		assertEquals(cancelled, generation());
	}

	@Test
	public void job09ReverseComesBackExactly() throws Exception {
		setPaused(true);
		// One-element arrays carry values out of the event-thread lambda, which can only capture
		// effectively final locals.
		int[][][] start = new int[1][][];
		int[] counter = new int[1];
		// Drawing, copying and the 37 frames run in a single event-thread task, so nothing else
		// steps the grid in between.
		onEdt(() -> {
			R2D.drawStartPattern();
			start[0] = copy(CellularGrid.currentGrid);
			counter[0] = CellularGrid.stepCounter;
			for (int i = 0; i < 37; i++) R2D.advanceFrame();
		});
		assertFalse(Arrays.deepEquals(start[0], CellularGrid.currentGrid));
		tick(R2D.reverseCheck, true);
		onEdt(() -> { for (int i = 0; i < 37; i++) R2D.advanceFrame(); });
		assertTrue(Arrays.deepEquals(start[0], CellularGrid.currentGrid));
		assertEquals(counter[0], CellularGrid.stepCounter);
	}

	@Test
	public void job10SaveImage() throws Exception {
		// The saved picture is checked first unbuffered and then buffered; its width must be the
		// grid's entries times cellSize pixels.
		for (boolean buffered : new boolean[] {false, true}) {
			if (buffered) tick(R2D.doubleBufferCheck, true);
			BufferedImage image = savedImage();
			assertEquals(CellularGrid.gridWidth * CellularGrid.cellSize, image.getWidth());
			assertTrue("walls in the picture, buffered " + buffered, lightPixels(image) > 100);
		}
		// paused and buffered, the worker clears and redraws the whole image on every loop, as after
		// a paint: each save still holds the whole picture
		setPaused(true);
		int fade = CellularGrid.fadeCounter;
		// fadeCounter is parked high and a full redraw requested before three saves that must
		// match pixel for pixel; the old counter is put back afterwards.
		CellularGrid.fadeCounter = 1 << 30;
		CellularGrid.needsRedraw = true;
		int[] first = pixels(savedImage());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(first, pixels(savedImage()));
		}
		CellularGrid.fadeCounter = fade;
	}

	static BufferedImage savedImage() throws Exception {
		// Each save goes to a new folder, so a file left by an earlier save is never read in its
		// place.
		File png = new File(folder.newFolder(), "grid.png");
		saveThroughDialog("Save image as...", png);
		return ImageIO.read(png);
	}

	static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	public void job11SaveData() throws Exception {
		setPaused(true);
		long[] before = new long[2];
		onEdt(() -> {
			before[0] = R2D.stats.total;
			before[1] = R2D.sampleIndex;
			R2D.advanceFrame();
		});
		// One frame records pointsPerGen bits. History bit k sits at bit k & 7 of byte k >> 3, so
		// bit 19 is bit 3 of byte 2, and point p samples seeds[(sampleIndex + p) mod seed count].
		assertEquals(before[0] + R2D.pointsPerGen, R2D.stats.total);
		for (int p = 0; p < R2D.pointsPerGen; p++) {
			IntTriple seed = R2D.seeds[(int) (before[1] + p) % R2D.seeds.length];
			long bit = before[0] + p;
			// A point is set when the seed's mask c meets entry [a][b] of the grid just stepped.
			boolean set = (CellularGrid.currentGrid[seed.a][seed.b] & seed.c) != 0;
			assertEquals(set, (R2D.stats.bytes[(int) (bit >> 3)] >> (bit & 7) & 1) == 1);
		}
		File data = new File(folder.newFolder(), "history.dat");
		saveThroughDialog("Save data as...", data);
		byte[] saved = Files.readAllBytes(data.toPath());
		// The file holds only the whole bytes, byteLen of them, so a part-filled last byte is left
		// out.
		assertEquals(R2D.stats.byteLen, saved.length);
		assertTrue(Arrays.equals(Arrays.copyOf(R2D.stats.bytes, R2D.stats.byteLen), saved));
		// running and buffered, the worker records and updates its labels during the save
		setPaused(false);
		tick(R2D.doubleBufferCheck, true);
		saveThroughDialog("Save data as...", data);
		// Because bits keep being recorded during this save, the file is compared with
		// R2D.byteLength and not with the live stats.
		assertEquals(R2D.byteLength, data.length());
	}

	// File|Save ... as the menu sends it; the dialog is answered with the file's folder and name
	static void saveThroughDialog(String item, File file) throws Exception {
		// invokeLater is used because the menu action blocks on the modal FileDialog until it is
		// hidden; the latch marks when that action returns.
		CountDownLatch saved = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, item));
			saved.countDown();
		});
		FileDialog[] dialog = new FileDialog[1];
		waitFor("file dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof FileDialog && w.isShowing()) dialog[0] = (FileDialog) w;
			}
			return dialog[0] != null;
		});
		// The directory and file set on the dialog are what it reports once hidden, standing for
		// the user's choice.
		dialog[0].setDirectory(file.getParent());
		dialog[0].setFile(file.getName());
		// a hide sent before the dialog is up is lost, so it is sent until the save is done
		for (int tries = 0; !saved.await(100, TimeUnit.MILLISECONDS); tries++) {
			assertTrue(tries < 100);
			dialog[0].setVisible(false);
		}
	}

	static int lightPixels(BufferedImage image) {
		int light = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if ((image.getRGB(x, y) & 0xFF) > 200) light++;
			}
		}
		return light;
	}

	static void step(String size) throws Exception {
		onEdt(() -> R2D.stepField.setText(size));
		press(R2D.stepButton);
		waitFor("stepped", () -> R2D.stepButton.getLabel().equals("Step"));
	}

	static void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
		settle();
	}

	// a mouse event over grid entry (x, y)
	static void mouse(int id, int x, int y) throws Exception {
		// The point lies 2 * halfCell pixels per entry from the canvas origin, so entry 3 is 6 *
		// halfCell to the right of originX.
		onEdt(() -> R2D.canvas.dispatchEvent(new MouseEvent(R2D.canvas, id, System.currentTimeMillis(), 0,
				GridCanvas.originX + 2 * x * CellularGrid.halfCell, GridCanvas.originY + 2 * y * CellularGrid.halfCell, 1, false)));
	}

	static void choose(OptionList list, String label) throws Exception {
		onEdt(() -> {
			list.choice.select(label);
			// select by itself fires no ItemEvent, so the event that a user's choice would send is
			// dispatched by hand.
			list.choice.dispatchEvent(new ItemEvent(list.choice, ItemEvent.ITEM_STATE_CHANGED, list.choice.getSelectedItem(), ItemEvent.SELECTED));
		});
		settle();
	}

	static void tick(Checkbox box, boolean state) throws Exception {
		onEdt(() -> {
			box.setState(state);
			// setState does not notify listeners either, so the matching SELECTED or DESELECTED
			// event is sent here.
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
		settle();
	}

	static void press(Button button) throws Exception {
		onEdt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
		settle();
	}

	static void setPaused(boolean paused) throws Exception {
		// A non-zero R2D.stepping is taken to mean paused, and the box is ticked only when it does
		// not match, because tick sends its event regardless.
		if ((R2D.stepping != 0) != paused) tick(R2D.pausedCheck, paused);
	}

	static void settle() throws Exception {
		// The events sent by the helpers may leave work in R2D's command queue; a commandCount of
		// 0 means that work has been carried out.
		waitFor("queued commands done", () -> R2D.commandCount == 0);
	}

	static int generation() {
		return Integer.parseInt(R2D.generationLabel.getText());
	}

	static int generationsIn(long millis) throws Exception {
		int first = generation();
		Thread.sleep(millis);
		return generation() - first;
	}

	static int[][] copy(int[][] grid) {
		return Arrays.stream(grid).map(int[]::clone).toArray(int[][]::new);
	}

	static void onEdt(Runnable work) throws Exception {
		EventQueue.invokeAndWait(work);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail(what);
			Thread.sleep(10);
		}
		// An empty event-thread task after the condition lets the events already queued finish
		// before the test goes on to check more.
		onEdt(() -> {});
	}
}

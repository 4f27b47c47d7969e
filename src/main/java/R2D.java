/*
 * Runs an interactive grid simulation as an AWT applet. start() builds the controls, sizes the
 * grid held in CellularGrid and draws a start pattern, then launches a worker thread that loops in
 * run(). Most control changes do not touch the grid directly: they put numbered commands into a
 * fixed 32-slot queue through queueCommand, and processCommands carries them out between frames.
 * Each running, double-buffered pass steps showEvery+1 generations, samples chosen grid bits into
 * a RecordBuffer, paints the offscreen image and refreshes the labels. queueCommand,
 * processCommands, the paint block in run() and both save methods all lock R2D.class, and many
 * methods reuse the static temporaries row, col, scratch and brushMask.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * The class is both the applet and the worker's Runnable; nearly all of its state is static, so
 * every instance shares one grid, queue and set of widgets.
 */
public class R2D extends Applet implements ActionListener, ItemListener, Runnable {

	/**
	 * advanceFrame feeds it one boolean per sample. Its filled, total and byteLen values drive the
	 * labels, and its bytes array is what saveBytes writes.
	 */
	public static RecordBuffer stats; // cell counting
	/**
	 * Samples taken per generation; with the default 64 and showEvery 3, one pass records 256
	 * samples.
	 */
	public static int pointsPerGen= 64;

	/**
	 * The "Test native generator" checkbox flips this between 0 and 1.
	 */
	public static int nativeTest= 0;

	// queue of commands from the user interface
	public static Command[] commands;

	public static OptionList sizeChoice; // canvas size
	public static OptionList displayChoice; // field value to show
	public static OptionList clickChoice; // what clicking does
	public static OptionList useChoice; // brush style
	public static OptionList typeChoice;
	public static OptionList showChoice; // frame interval
	public static OptionList delayChoice; // delay between frames
	public static OptionList sampleChoice; // points per generation to sample
	public static OptionList sampleFromChoice; // points from which to sample
	public static OptionList densityChoice; // bit density
	public static OptionList startChoice; // initial pattern

	/**
	 * stop() or command 9 sets this to 1, and run() leaves its loop when it next reads a non-zero
	 * value.
	 */
	public static int stopFlag;

	// how many elements of the command queue are used
	public static int commandCount= 0;

	/**
	 * Set to 1 when command 24 starts a period search; resetPeriodSearch puts it back to 0.
	 */
	public static int periodSearching;

	/**
	 * While this is non-zero, processCommands queues a paint at lastX, lastY after every batch, so
	 * a held paint repeats on each pass.
	 */
	public static int pendingPaint= 0; // non-zero if painting must be repeated

	/**
	 * Stored from the density list in itemStateChanged, which also queues command 13.
	 */
	public static int density= 512;

	/**
	 * While this is 0 and buffering is on, run() advances frames. Command 8 flips it, command 7
	 * sets it to 0 and finishStepping sets it to 1.
	 */
	public static int stepping= 0; // non-zero while paused or stepping
	public static int stepsLeft= 0; // remains to be stepped
	/**
	 * Sets the length of seeds. initSeeds always writes seeds[0], so this must be at least 1.
	 */
	public static int seedCount= 67; // points from which to sample

	/**
	 * Each IntTriple holds a column index a below gridWidth, a row index b below gridHeight, and a
	 * one-bit mask c that is tested against that grid entry.
	 */
	public static IntTriple[] seeds; // positions of sample points
	/**
	 * advanceFrame wraps this modulo seeds.length, so sampling keeps cycling round the seeds
	 * across generations instead of restarting at seed 0 each time.
	 */
	public static int sampleIndex; // next seed to sample

	/**
	 * Shared temporary. drawLine keeps the brush spacing here, updateLabels the counter mask,
	 * randomiseCells a table value, initSeeds a seed bit, itemStateChanged a size and saveBytes
	 * its loop index.
	 */
	public static int scratch;
	public static int byteLength;
	/**
	 * Upper limit of the random bit index in initSeeds: 3 under render styles 1 and 2, giving
	 * masks 1, 2, 4 or 8, and otherwise 0, giving mask 1.
	 */
	public static int seedMask;

	public static final Color panelColor= new Color(11579568);

	/**
	 * start() starts this thread and stop() joins it before removing the widgets.
	 */
	public static volatile Thread worker;

	public static Font buttonFont= new Font("Dialog", Font.BOLD, 12);

	public static LcgRandom random= new LcgRandom();

	public static int row;
	public static int col;
	public static int cellX;
	public static int cellY;
	/**
	 * paintCell sets this to 65535 only under render style 1; under any other style it keeps its
	 * last value, which starts at 0.
	 */
	public static int brushMask;

	/**
	 * Pixel position of the last paint; a drag draws its line back to this point.
	 */
	public static int lastX;
	public static int lastY;

	public static long lastTime= 0; // of last display update
	public static long now= 0; // time of current display update

	// non-zero when run as an application
	public static int standalone= 0;

	/**
	 * Item string of the latest ItemEvent, which is matched against every option list and every
	 * checkbox label.
	 */
	public static String lastItem;

	// panels
	public static Panel typePanel, usePanel;

	public static Panel clickPanel, displayPanel, sizePanel, showPanel, startPanel;
	public static Panel reversePanel, testPanel, samplePanel, generationPanel;
	public static Panel timePanel, randomisePanel, restartPanel, pausePanel;
	public static Panel stepPanel, stepSizePanel, clearPanel, setPanel;
	public static Panel resetCellsPanel, proportionPanel, sizeInputPanel;
	public static Panel delayPanel, samplePointsPanel, densityPanel, shapePanel;
	public static Panel patternPanel, bufferPanel, historyPanel, resetHistoryPanel;
	public static Panel findPeriodPanel;

	// layout borders
	public static Panel westPanel, southPanel, eastPanel;

	public static GridCanvas canvas;

	// buttons
	public static Button clearButton, randomiseButton;
	public static Button restartButton, setButton, stepButton, resizeButton;
	public static Button resetCellsButton, resetHistoryButton, findPeriodButton;

	// checkboxes
	public static Checkbox pausedCheck, reverseCheck, nativeTestCheck, margolusCheck;

	public static Checkbox qbertCheck, starCheck, wolframCheck,
			tri3Check, tri4Check, triumphantCheck;

	public static Checkbox doubleBufferCheck, hiddenCheckA, hiddenCheckB;

	// label widgets (and data values)
	public static Label generationLabel, timeLabel, proportionLabel;
	public static Label sizeLabel, xLabel, yLabel, stepSizeLabel, historyLabel;

	// text input fields
	public static TextField xField, yField, stepField;

	public static Color southColor= Color.gray;

	// nature of click interaction
	public static int clickMode= 0;

	/**
	 * Brush index from useChoice: paintAt uses it to pick the shape and drawLine uses it to space
	 * the points.
	 */
	public static int useMode= 0;

	// grid size in cells, set by size choice
	public static int gridWidth= 48;
	public static int gridHeight= 48;
	// frames between showings (from showChoice)
	public static int showEvery= 0;
	// millisec between frames (from delayChoice)
	public static int delayMs= 0;
	// initial cell placement
	public static int startPattern= 0;

	/**
	 * All setup is done in start(), so it is repeated whenever the applet starts again after
	 * stop() has removed every component.
	 */
	public final void init () {

	}

	public final void start () {

		// The grid must be sized first, because the canvas, initSeeds and the start pattern all
		// read CellularGrid.gridWidth and gridHeight (48 by 48 by default).
		CellularGrid.setupDisplay(gridWidth, gridHeight);

		canvas= new GridCanvas (this);

		stepping= 0;

		stats= new RecordBuffer();
		initSeeds();

		// create layouts
		westPanel= new Panel();
		westPanel.setLayout(new GridLayout(0, 1, 0, 0));

		southPanel= new Panel();
		eastPanel= new Panel();

		eastPanel.setLayout(new GridLayout(0, 1, 0, 0));

		// create controls
		typePanel= new Panel ();
		usePanel= new Panel ();
		clickPanel= new Panel ();
		displayPanel= new Panel ();
		sizePanel= new Panel ();
		showPanel= new Panel ();
		delayPanel= new Panel ();
		startPanel= new Panel ();
		reversePanel= new Panel ();
		testPanel= new Panel ();
		samplePanel= new Panel ();
		generationPanel= new Panel ();
		timePanel= new Panel ();
		randomisePanel= new Panel ();
		restartPanel= new Panel ();
		pausePanel= new Panel ();
		stepPanel= new Panel ();
		stepSizePanel= new Panel ();
		clearPanel= new Panel ();
		setPanel= new Panel ();
		resetCellsPanel= new Panel ();
		historyPanel= new Panel ();
		resetHistoryPanel= new Panel ();
		findPeriodPanel= new Panel ();
		proportionPanel= new Panel ();
		sizeInputPanel= new Panel ();
		samplePointsPanel= new Panel ();
		densityPanel= new Panel ();
		shapePanel= new Panel ();
		patternPanel= new Panel ();
		bufferPanel= new Panel ();

		setBackground (Color.black);
		southPanel.setBackground (southColor);
		westPanel.setBackground (Color.lightGray);
		eastPanel.setBackground (Color.lightGray);

		reversePanel.setBackground (panelColor);
		reverseCheck= new Checkbox ("Reverse");
		reverseCheck.addItemListener(this);
		reversePanel.add(reverseCheck);

		// pick the evolution rule types
		typeChoice= new OptionList (this);
		// typePanel must already exist here, because rebuildTypeChoice empties and refills it.
		rebuildTypeChoice();

		usePanel.add (new Label ("Use", Label.RIGHT));
		usePanel.setBackground (panelColor);

		useChoice= new OptionList (this);
		useChoice.addOption ("a pencil", 0);
		useChoice.addOption ("a brush", 1);
		useChoice.addOption ("a toothbrush", 2);
		useChoice.addOption ("an aerosol", 3);
		useChoice.addOption ("potato printing ", 4);

		// findName maps the stored mode value back to its label, so the list opens on the current
		// mode; the lists below are set up the same way.
		useChoice.choice.select (useChoice.findName (useMode));
		usePanel.add (useChoice.choice);

		clickPanel.add(new Label("Click to", Label.RIGHT));

		clickChoice= new OptionList(this);
		clickChoice.addOption("create", 0);
		// Values are not in list order: "destroy" carries 2 and "clear " carries 1, matching the
		// cases in paintCell.
		clickChoice.addOption("destroy", 2);
		clickChoice.addOption("more gas ", 3);
		clickChoice.addOption("less gas ", 4);
		clickChoice.addOption("clear ", 1);

		// pick click behaviour
		clickChoice.choice.select (clickChoice.findName(clickMode));
		clickPanel.add(clickChoice.choice);

		// pick the field to display
		displayPanel.add (new Label ("Display:", Label.RIGHT));

		displayChoice= new OptionList (this);
		displayChoice.choice.select (displayChoice.findName (CellularGrid.viewMode));
		displayPanel.add (displayChoice.choice);

		CheckboxGroup group = new CheckboxGroup ();
		hiddenCheckA = new Checkbox ("", group, true);
		hiddenCheckA.addItemListener (this);

		hiddenCheckB = new Checkbox ("", group, true);
		hiddenCheckB.addItemListener (this);

		// pick the number of subdivisions
		sizeChoice= new OptionList (this);
		sizeLabel= new Label ("Size:", Label.RIGHT);
		xLabel= new Label ("X:", Label.RIGHT);
		yLabel= new Label ("Y:", Label.RIGHT);
		xField= new TextField ("16", 0);
		yField= new TextField ("15", 0);
		resizeButton= new Button ("Resize");
		resizeButton.addActionListener (this);

		// Both rebuild methods add sizeLabel, xLabel, yLabel, the two fields and resizeButton, so
		// these must be created before the calls.
		rebuildSizeChoice();
		rebuildResizeControls();

		showPanel.add (new Label ("Show", Label.RIGHT));
		showChoice= new OptionList (this);
		// Each value is one less than the generations per shown frame: advanceFrame runs value+1
		// steps per pass, so "one frame in eight" (7) runs 8.
		showChoice.addOption ("every frame", 0);
		showChoice.addOption ("every other frame", 1);
		showChoice.addOption ("one frame in three", 2);
		showChoice.addOption ("one frame in four", 3);
		showChoice.addOption ("one frame in five", 4);
		showChoice.addOption ("one frame in six", 5);
		showChoice.addOption ("one frame in eight", 7);
		showChoice.addOption ("frames rarely", 15);
		showChoice.addOption ("very few frames", 31);
		showChoice.choice.select (showChoice.findName (showEvery));
		showPanel.add (showChoice.choice);

		delayPanel.add (new Label ("Delay:", Label.RIGHT));
		delayChoice= new OptionList (this);
		delayChoice.addOption ("0", 0);
		delayChoice.addOption ("1", 1);
		delayChoice.addOption ("2", 2);
		delayChoice.addOption ("5", 5);
		delayChoice.addOption ("10", 10);
		delayChoice.addOption ("20", 20);
		delayChoice.addOption ("50", 50);
		delayChoice.addOption ("100", 100);
		delayChoice.addOption ("200", 200);
		delayChoice.addOption ("500 ", 500);
		delayChoice.choice.select (delayChoice.findName (delayMs));
		delayPanel.add (delayChoice.choice);

		// pick the rule family
		CheckboxGroup patternGroup = new CheckboxGroup ();
		triumphantCheck = new Checkbox ("Triumphant", patternGroup, true);
		triumphantCheck.addItemListener (this);
		qbertCheck = new Checkbox ("Q*Bert", patternGroup, true);
		qbertCheck.addItemListener (this);
		starCheck = new Checkbox ("Star of David", patternGroup, true);
		starCheck.addItemListener (this);
		patternPanel.add (starCheck);
		margolusCheck = new Checkbox ("Margolus", patternGroup, true);
		margolusCheck.addItemListener (this);
		wolframCheck = new Checkbox ("Wolfram", patternGroup, true);
		wolframCheck.addItemListener (this);
		tri3Check = new Checkbox ("Tri(3)", patternGroup, true);
		tri3Check.addItemListener (this);
		tri4Check = new Checkbox ("Tri(4)", patternGroup, true);
		tri4Check.addItemListener (this);

		// Every box was created with state true, so the group's selection moved along to Tri(4) as
		// each was made; this puts it back on Triumphant.
		triumphantCheck.setState(true);

		shapePanel.setBackground (panelColor);
		patternPanel.setBackground (panelColor);
		bufferPanel.setBackground (panelColor);
		Panel doubleBufferPanel = new Panel ();
		doubleBufferPanel.setBackground(panelColor);
		doubleBufferCheck = new Checkbox ("Double buffering");
		// The box starts out matching CellularGrid.doubleBuffered, and toggling it queues command
		// 29.
		doubleBufferCheck.setState (CellularGrid.doubleBuffered);
		doubleBufferCheck.addItemListener (this);
		doubleBufferPanel.add (doubleBufferCheck);

		startPanel.add (new Label ("Start with:", Label.RIGHT));
		startPanel.setBackground (panelColor);
		startChoice= new OptionList (this);

		// As with the click list, the values are out of list order, and drawStartPattern switches
		// on them.
		startChoice.addOption ("cells", 0);
		startChoice.addOption ("rings", 1);
		startChoice.addOption ("stripes", 4);
		startChoice.addOption ("wall", 3);
		startChoice.addOption ("blobs", 2);
		startChoice.addOption ("thin cells ", 5);
		startChoice.choice.select (startChoice.findName (startPattern));
		startPanel.add (startChoice.choice);

		samplePointsPanel.setBackground (panelColor);
		samplePointsPanel.add (new Label ("Sample", Label.RIGHT));
		sampleChoice= new OptionList (this);
		sampleChoice.addOption ("1", 1);
		sampleChoice.addOption ("2", 2);
		sampleChoice.addOption ("4", 4);
		sampleChoice.addOption ("8", 8);
		sampleChoice.addOption ("16", 16);
		sampleChoice.addOption ("32", 32);
		sampleChoice.addOption ("64", 64);
		sampleChoice.addOption ("128", 128);
		sampleChoice.choice.select (sampleChoice.findName (pointsPerGen));
		samplePointsPanel.add (sampleChoice.choice);

		samplePointsPanel.add (new Label ("points/gen", Label.LEFT));

		densityPanel.setBackground (panelColor);
		densityPanel.add (new Label ("Bit density:", Label.RIGHT));
		densityChoice= new OptionList (this);
		densityChoice.choice.select (densityChoice.findName (density));
		densityPanel.add (densityChoice.choice);

		samplePanel.add (new Label ("Sample from", Label.RIGHT));

		// pick the number of points to sample from
		sampleFromChoice= new OptionList (this);
		sampleFromChoice.choice.select (sampleFromChoice.findName(seedCount));
		samplePanel.add (sampleFromChoice.choice);
		samplePanel.add (new Label ("points", Label.LEFT));

		generationPanel.add (new Label ("Generation:", Label.RIGHT));
		// The placeholder texts give these labels their starting widths, which are frozen after
		// layout further down.
		generationLabel= new Label ("XXXXXX", Label.LEFT);
		generationPanel.add (generationLabel);

		timePanel.add (new Label ("Time/gen:", Label.RIGHT));
		timeLabel= new Label ("0  ", Label.LEFT);
		timePanel.add (timeLabel);

		proportionPanel.add (new Label ("Set proportion:", Label.RIGHT));
		proportionLabel= new Label ("0.000000000", Label.LEFT);
		proportionPanel.add (proportionLabel);

		historyPanel.add (new Label ("History size:", Label.RIGHT));
		historyLabel= new Label ("0000", Label.LEFT);
		historyPanel.add (historyLabel);

		nativeTestCheck = new Checkbox ("Test native generator");
		nativeTestCheck.addItemListener (this);
		testPanel.add (nativeTestCheck);

		stepSizeLabel = new Label ("Step size:", Label.RIGHT);
		// Command 7 reads this as an integer when Step is pressed.
		stepField = new TextField ("1", 0);
		stepSizePanel.add (stepSizeLabel);
		stepSizePanel.add (stepField);

		// While a step run is going, command 7 relabels this button "Cancel", and actionPerformed
		// then turns its clicks into command 28.
		stepButton = new Button ("Step");
		stepButton.addActionListener (this);
		stepButton.setFont (buttonFont);
		stepPanel.setLayout (new BorderLayout (0, 0));
		stepPanel.add (stepButton);

		pausedCheck = new Checkbox ("Paused");
		pausedCheck.addItemListener (this);
		pausePanel.add (pausedCheck);

		randomisePanel.setBackground (panelColor);
		randomiseButton = new Button ("Randomise");
		randomiseButton.addActionListener (this);
		randomiseButton.setFont (buttonFont);
		randomiseButton.setForeground (Color.red);
		randomisePanel.setLayout (new BorderLayout (0, 0));
		randomisePanel.add (randomiseButton);

		restartButton = new Button ("Restart");
		restartButton.addActionListener (this);
		restartButton.setFont (buttonFont);
		restartButton.setForeground (Color.red);
		restartPanel.setLayout (new BorderLayout (0, 0));
		restartPanel.add (restartButton);

		resetCellsButton = new Button ("Reset cells");
		resetCellsButton.addActionListener (this);
		resetCellsButton.setFont (buttonFont);
		resetCellsPanel.setLayout (new BorderLayout (0, 0));
		resetCellsPanel.add (resetCellsButton);

		resetHistoryButton = new Button ("Reset history");
		resetHistoryButton.addActionListener (this);
		resetHistoryButton.setFont (buttonFont);
		resetHistoryPanel.setLayout (new BorderLayout (0, 0));
		resetHistoryPanel.add (resetHistoryButton);

		findPeriodButton = new Button ("Find period");
		findPeriodButton.addActionListener (this);
		findPeriodButton.setFont (buttonFont);
		findPeriodPanel.setLayout (new BorderLayout (0, 0));
		findPeriodPanel.add (findPeriodButton);

		setPanel.setBackground (panelColor);
		setButton = new Button ("Set");
		setButton.addActionListener (this);
		setButton.setFont (buttonFont);
		setButton.setForeground (Color.red);
		setPanel.setLayout (new BorderLayout (0, 0));
		setPanel.add (setButton);

		clearButton = new Button ("Clear");
		clearButton.addActionListener (this);
		clearButton.setFont (buttonFont);
		clearButton.setForeground (Color.red);
		clearPanel.setLayout (new BorderLayout (0, 0));
		clearPanel.add (clearButton);

		// add panels to applet
		setLayout (new BorderLayout (0, 0));

		add ("East", eastPanel);
		add ("South", southPanel);
		add ("West", westPanel);
		add ("Center", canvas);

		eastPanel.add(usePanel);
		eastPanel.add(clickPanel);
		eastPanel.add(sizePanel);
		eastPanel.add(sizeInputPanel);
		eastPanel.add(delayPanel);
		eastPanel.add(startPanel);
		eastPanel.add(restartPanel);
		eastPanel.add(doubleBufferPanel);
		eastPanel.add (stepSizePanel);
		eastPanel.add (stepPanel);
		eastPanel.add (pausePanel);
		eastPanel.add(reversePanel);

		southPanel.add (generationPanel);
		southPanel.add (timePanel);
		// keep the placeholder widths, which later layouts would otherwise shrink to the counts shown
		generationLabel.setPreferredSize (generationLabel.getPreferredSize ());
		timeLabel.setPreferredSize (timeLabel.getPreferredSize ());

		// Step starts out disabled, since stepping is 0 (running) at this point.
		updateStepButton();

		// create queue for commands from user interface
		commands= new Command [32];
		// Each Command is allocated once here and then overwritten in place by queueCommand, so
		// queuing never allocates.
		for (int i= 0; i < commands.length; i++) {
			commands [i]= new Command (0, 0, 0);
		}

		// set up initial cell state
		randomiseCells();
		// randomiseCells also calls CellularGrid.buildTables; drawStartPattern then zeroes every
		// entry with clearGrid before it draws.
		drawStartPattern();
		// createBuffer must come before paintGrid, which draws into GridCanvas.offscreenGraphics.
		canvas.createBuffer();
		CellularGrid.paintGrid(GridCanvas.offscreenGraphics);
		validate();

		// The worker is started last, because its first pass uses the queue, seeds, stats and
		// offscreen buffer.
		worker= new Thread (this);
		worker.start();
		// standalone window
		if (standalone != 0) {
			// Only main() sets standalone, so only the application window is resized here.
			resize (320, 512);
		}

		this.validate();
	}

	// updates the evolution rule choice for the current render style
	public static void rebuildTypeChoice () {

		// Brings patternType into the set the new style offers. Styles 0, 2, 4 and 5 reset it to
		// -2, style 1 keeps values below 14, style 3 forces 30, and any other style keeps its
		// value.
		switch (CellularGrid.renderStyle) {
		case 0:
		case 2:
		case 4:
		case 5:
			CellularGrid.patternType= -2;
			break;
		case 1:
			if (CellularGrid.patternType >= 14) {
				CellularGrid.patternType= -2;
			}
			break;
		case 3:
			CellularGrid.patternType= 30;
			break;
		default:
			break;
		}

		// build choice list for current style
		typePanel.removeAll ();
		typePanel.setBackground (panelColor);
		typePanel.add (new Label ("Type:", Label.RIGHT));
		typeChoice.clearOptions();
		// Style 3 offers only Rule-30. The other styles list the three base types, plus Ultra
		// noise except under style 2 and Still life except under style 4.
		if (CellularGrid.renderStyle == 3) {
			typeChoice.addOption ("Rule-30 (NL)", 30);
		} else {
			typeChoice.addOption ("Non-uniform gas", -2);
			typeChoice.addOption ("Lichen I", -1);
			typeChoice.addOption ("Lichen II", -3);
			if (CellularGrid.renderStyle != 2) {
				typeChoice.addOption ("Ultra noise", -4);
			}
			if (CellularGrid.renderStyle == 1) {
			}
			if (CellularGrid.renderStyle != 4) {
				typeChoice.addOption ("Still life", 13);
			}
		}
		typeChoice.choice.select (typeChoice.findName (CellularGrid.patternType));
		typePanel.add (typeChoice.choice);
	}

	/**
	 * Values are the side length in cells, and picking one queues command 5, which makes the grid
	 * square. The suffix follows the style: "(x3)" for 0, 4 and 5, "(x4)" for 1 and 6, none for 3,
	 * and "(x6)" for any other style, so style 1 shows "8x8 (x4)".
	 */
	public static void rebuildSizeChoice() {

		String choiceString= "(x6)";

		sizePanel.removeAll ();

		sizeChoice.clearOptions();
		sizePanel.setBackground (panelColor);
		sizePanel.add (sizeLabel);

		switch (CellularGrid.renderStyle) {
		case 0:
		case 4:
		case 5:
			choiceString= "(x3)";
			break;
		case 1:
		case 6:
			choiceString= "(x4)";
			break;
		case 3:
			choiceString= "";
			break;
		default:
			break;
		}
		sizeChoice.addOption ("8x8 " + choiceString, 8);
		sizeChoice.addOption ("16x16 " + choiceString, 16);
		sizeChoice.addOption ("32x32 " + choiceString, 32);
		sizeChoice.addOption ("64x64 " + choiceString, 64);
		sizeChoice.addOption ("128x128 " + choiceString, 128);
		sizeChoice.addOption ("256x256 " + choiceString, 256);

		sizeChoice.choice.select (sizeChoice.findName (64));
		sizeChoice.choice.select (sizeChoice.findName (gridWidth));
		sizePanel.add (sizeChoice.choice);
	}

	/**
	 * Refills the custom-size row; command 23 reads xField and yField when Resize is pressed.
	 */
	public static void rebuildResizeControls() {
		sizeInputPanel.removeAll();
		sizeInputPanel.setBackground (panelColor);
		sizeInputPanel.add (xLabel);
		sizeInputPanel.add (xField);
		sizeInputPanel.add (yLabel);
		sizeInputPanel.add (yField);
		sizeInputPanel.add (resizeButton);
	}

	// clear marking bits of every cell
	public static void clearMarks () {
		// The post-decrement tests the old value, so row runs from gridWidth-1 down to 0. &=
		// ~0x3F00 clears bits 8 to 13 and keeps the rest, so 0x00013F05 becomes 0x00010005.
		row= CellularGrid.gridWidth;
		while ((row--) > 0) {
			col= CellularGrid.gridHeight;
			while ((col--) > 0) {
				CellularGrid.currentGrid[row][col] &= ~0X3F00;
			}
		}
	}

	public static void randomiseCells() {
		CellularGrid.buildTables ();
		row= CellularGrid.gridWidth;
		while ((row--) > 0) {
			col= CellularGrid.gridHeight;
			while ((col--) > 0) {
				// Under style 3, each entry keeps bit 0 and gets a randomly indexed table value in
				// both bits 16 up and bits 24 up. For a patternType other than 14 to 16, scratch
				// keeps whatever it last held.
				if (CellularGrid.renderStyle == 3) {
					switch (CellularGrid.patternType) {
					case 14:
						scratch= RuleTable.rules14[random.nextInt() & 7];
						break;
					case 15:
						scratch= RuleTable.rules15[random.nextInt() & 7];
						break;
					case 16:
						scratch= RuleTable.rules16[random.nextInt() & 1];
						break;
					default:
						break;
					}

					CellularGrid.currentGrid[row][col] = (CellularGrid.currentGrid[row][col] & 1)
							| (scratch << 24) | (scratch << 16);
					continue;
				}
				// & binds tighter than ^, so this is (entry & 0xFFFF) ^ (r1 & 0xF0000) ^ (r2 &
				// 0xF000000). The low 16 bits are kept, bits 16-19 and 24-27 get random values,
				// and bits 20-23 and 28-31 become 0.
				CellularGrid.currentGrid[row][col] = CellularGrid.currentGrid[row][col] & 0XFFFF
						^ (random.nextInt() & 0XF0000) ^ (random.nextInt() & 0XF000000);
			}
		}

		if (CellularGrid.renderStyle == 3) {
		}

		CellularGrid.needsRedraw= true;
	}

	public static void clearCells () {
		clearGrid ();
	}

	// draw the start pattern selected by startChoice
	public static void drawStartPattern() {

		// Coordinates below are in sub-cells, four per grid entry on each axis, so the plane is
		// gridWidth*4 by gridHeight*4.
		clearGrid();
		// reset the counter which controls display frequency
		CellularGrid.stepCounter= 0;

		// ringLimit is twice the shorter side minus 2. For 48 by 48 it is 94, so rings start at
		// insets 0, 24, 48 and 72.
		int ringLimit= (CellularGrid.gridWidth > CellularGrid.gridHeight
				? (CellularGrid.gridHeight << 1) : (CellularGrid.gridWidth << 1)) - 2;
		int ringStep= 24;
		switch (startPattern) {
		case 0:
			// Tiles step by 32 sub-cells, and the bound keeps x+31 on the plane. A 48-wide grid
			// (192 sub-cells) gets tiles at 0, 32, ... 160, which is six per row, each with a
			// 25-square outline of random width.
			for (int x= 0; x < (CellularGrid.gridWidth << 2) - 31; x += 32) {
				for (int y= 0; y < (CellularGrid.gridHeight << 2) - 31; y += 32) {
					int lineWidth= 2 + random.nextBounded(5);
					drawRectOutline (x, y, x + 24, y + 24, lineWidth);
					// The fill is inset by lineWidth+1, leaving a one-sub-cell gap inside the
					// outline of width lineWidth.
					fillRandom (x + 1 + lineWidth, y + 1 + lineWidth, x + 23 - lineWidth, y + 23 - lineWidth);
				}
			}
			break;
		case 1:
			// drawRing outlines inset r and sprinkles upper-layer bits inside it. drawFrame at
			// r+12 then outlines again and zeroes everything inside, which leaves sprinkles only
			// in sub-cells r+2 to r+11. The next ring is drawn inside the cleared area.
			for (int r= 0; r < ringLimit; r += ringStep) {
				drawRing (r);
				drawFrame (r + 12);
			}
			break;
		case 2:
			for (int x= 0; x < (CellularGrid.gridWidth << 2) - 31; x += 32) {
				for (int y= 0; y < (CellularGrid.gridHeight << 2) - 31; y += 32) {
					// With width 11, the outline of a 22-square covers rows 0-10 from one side and
					// 11-21 from the other, so each tile becomes a solid block.
					drawRectOutline (x, y, x + 21, y + 21, 11);
				}
			}
			break;
		case 3:
			// Sets sub-cell rows 0 to 2h-1, the top half of the plane's 4h rows. drawFrame at
			// inset 2h-10 (86 when h is 48) then outlines a centred rectangle and empties its
			// inside.
			for (int y= 0; y < CellularGrid.gridHeight << 1; y++) {
				drawHLine (0, (CellularGrid.gridWidth << 2) - 1, y);
			}
			drawFrame ((CellularGrid.gridHeight << 1) - 10);
			break;
		case 4:
			// Sets three sub-cell columns in every six. The top and bottom rows are redrawn on
			// every pass, setting the same cells again.
			for (int x= 0; x < (CellularGrid.gridWidth << 2) - 3; x += 6) {
				drawVLine (x, 0, (CellularGrid.gridHeight << 2) - 1);
				drawVLine (x + 1, 0, (CellularGrid.gridHeight << 2) - 1);
				drawVLine (x + 2, 0, (CellularGrid.gridHeight << 2) - 1);
				drawHLine (0, (CellularGrid.gridWidth << 2) - 1, 0);
				drawHLine (0, (CellularGrid.gridWidth << 2) - 1, (CellularGrid.gridHeight << 2) - 1);
			}
			break;
		case 5:
			for (int x= 0; x < (CellularGrid.gridWidth << 2) - 31; x += 32) {
				for (int y= 0; y < (CellularGrid.gridHeight << 2) - 31; y += 32) {
					// Pattern 5 is pattern 0 with the outline width fixed at 2.
					drawRectOutline (x, y, x + 24, y + 24, 2);
					fillRandom (x + 1 + 2, y + 1 + 2, x + 23 - 2, y + 23 - 2);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Outlines the rectangle at inset radius from every edge, two sub-cells thick, then sets
	 * upper-layer bits at random points inside it.
	 */
	public static void drawRing (int radius) {
		drawRectOutline (radius, radius, (CellularGrid.gridWidth << 2) - 2 - radius,
				(CellularGrid.gridHeight << 2) - 2 - radius, 2);
		fillRandom (radius + 2, radius + 2, (CellularGrid.gridWidth << 2) - 4 - radius,
				(CellularGrid.gridHeight << 2) - 4 - radius);
	}

	/**
	 * Same outline as drawRing, but every point inside is set to 0, which clears both layers.
	 */
	public static void drawFrame (int radius) {
		drawRectOutline (radius, radius, (CellularGrid.gridWidth << 2) - 2 - radius,
				(CellularGrid.gridHeight << 2) - 2 - radius, 2);
		fillRect (radius + 2, radius + 2, (CellularGrid.gridWidth << 2) - 4 - radius,
				(CellularGrid.gridHeight << 2) - 4 - radius);
	}

	// draw rectangular rings
	public static void drawRectOutline(int startX, int startY, int endX, int endY, int lineWidth) {
		// Draws lineWidth nested rectangles, each one sub-cell further in. All four sides span the
		// full range, so the corner sub-cells are set more than once.
		for (int h= 0; h < lineWidth; h++) {
			drawHLine (startX, endX, startY + h);
			drawHLine (startX, endX, endY - h);
			drawVLine (startX + h, startY, endY);
			drawVLine (endX - h, startY, endY);
		}
	}

	public static void drawHLine(int startX, int endX, int position) {
		// Both ends are inclusive, and blob 1 sets only the lower-layer bit of each sub-cell.
		for (int x= startX; x <= endX; x++) {
			setCell (x, position, 1);
		}
	}

	public static void drawVLine(int position, int startY, int endY) {
		for (int y= startY; y <= endY; y++) {
			setCell (position, y, 1);
		}
	}

	// randomly filled rectangle
	public static void fillRandom (int startX, int startY, int endX, int endY) {
		for (int x= startX; x <= endX; x++) {
			for (int y= startY; y <= endY; y++) {
				// A point is set only when the low four bits of nextInt are all zero.
				if ((random.nextInt() & 0xF) == 0) {
					// Blob 65536 sets the sub-cell's upper-layer bit and, through setCell's mask,
					// clears its lower one.
					setCell (x, y, 65536);
				}
			}
		}
	}

	// overwrite with solid empty rectangle
	public static void fillRect (int startX, int startY, int endX, int endY) {
		for (int x= startX; x <= endX; x++) {
			for (int y= startY; y <= endY; y++) {
				setCell (x, y, 0);
			}
		}
	}

	// each grid entry holds a 4x4 block of sub-cells
	public static void setCell(int x, int y, int blob) {
		int entryX= x >> 2;
		int entryY= y >> 2;

		// x and y are sub-cell coordinates, four per grid entry on each axis. Points outside 0 to
		// gridWidth*4-1 and 0 to gridHeight*4-1, where the frames of the start patterns reach on
		// low or narrow grids, are skipped. Sub-cell (x&3, y&3) maps to bit 15 - (x&3) - 4*(y&3);
		// for x=5, y=6 that is entry [1][1], bit 6.
		if (x < 0 || y < 0 || entryX >= CellularGrid.gridWidth || entryY >= CellularGrid.gridHeight) {
			return;
		}
		int cellShift= 15 - (x & 3) - (y & 3) * 4; // sub-cell position in block

		// 65537 << cellShift covers the sub-cell's bit in both 16-bit halves, and both are cleared
		// before blob is ORed in. So blob 1 leaves only the lower bit set, 65536 only the upper
		// bit, and 0 neither.
		CellularGrid.currentGrid[entryX][entryY] = (CellularGrid.currentGrid[entryX][entryY]
				& (0XFFFFFFFF ^ (65537 << cellShift))) | (blob << cellShift);
	}

	public static void clearGrid () {
		row = CellularGrid.gridWidth;
		while ((row--) > 0) {
			col = CellularGrid.gridHeight;
			while ((col--) > 0) {
				// &= 0 zeroes the whole entry, including both layers and all higher bits.
				CellularGrid.currentGrid[row][col] &= 0;
			}
		}
	}

	// sampling points for histograms
	public static void initSeeds() {

		seedMask = 0;
		switch (CellularGrid.renderStyle) {
		case 1:
		case 2:
			seedMask = 3;
			break;
		default:
			break;
		}

		seeds= new IntTriple [seedCount];

		// Seed 0 is always the centre entry with mask 1, for example (24, 24) on a 48 by 48 grid.
		seeds[0] = new IntTriple (CellularGrid.gridWidth >>> 1, CellularGrid.gridHeight >>> 1, 1);
		if (seedCount > 1) {
			// compute the remaining points randomly
			for (int i= 1; i < seedCount; i++) {
				// >>> 1 clears the sign bit, so the remainder stays between 0 and gridWidth-1 even
				// when nextInt is negative.
				row= (random.nextInt() >>> 1) % CellularGrid.gridWidth;
				col= (random.nextInt() >>> 1) % CellularGrid.gridHeight;
				scratch= 1 << (random.nextInt() & seedMask);

				seeds[i] = new IntTriple (row, col, scratch);
			}
			return;
		}
	}

	public final void run () {
		stopFlag = 0;

		while (stopFlag == 0) {
			// Generations advance only when not paused or stepping and double buffered. Commands and
			// painting are likewise handled here only while double buffered.
			if ((0 == stepping) && CellularGrid.doubleBuffered) {
				advanceFrame ();
			}

			if (CellularGrid.doubleBuffered && commandCount != 0) {
				processCommands();
			}

			// The lock keeps painting and stats updates from interleaving with processCommands,
			// queueCommand and the save methods, which are all static synchronized on R2D.class.
			synchronized (R2D.class) {
				if (CellularGrid.doubleBuffered) {
					CellularGrid.paintGrid (GridCanvas.offscreenGraphics);
					updateStats ();
				}
			}

			// The repaint is requested on every pass, whether or not buffering is on.
			canvas.repaint();

			// A delay of 0 skips the sleep; an interrupt just ends the sleep early.
			if (delayMs > 0) {
				try {
					Thread.sleep (delayMs);
				} catch (InterruptedException x) {
				}
			}

			Thread.yield();
		}
		Thread.yield();
	}

	public static void advanceFrame () {
		for (int i= 0; i <= showEvery; i++) {
			CellularGrid.step ();

			// Three-way swap with historyGrid as the temporary. Afterwards currentGrid is the
			// array that was nextGrid, while nextGrid and historyGrid both refer to the previous
			// generation's array.
			CellularGrid.historyGrid= CellularGrid.currentGrid;
			CellularGrid.currentGrid= CellularGrid.nextGrid;
			CellularGrid.nextGrid= CellularGrid.historyGrid;

			// sample the new generation at pointsPerGen seeds, going on round them
			for (int p= 0; p < pointsPerGen; p++) {
				IntTriple seed= seeds [sampleIndex];
				sampleIndex= (sampleIndex + 1) % seeds.length;
				// Records true when the seed's bit is set in the new generation; mask 4, for
				// example, tests bit 2.
				stats.record ((CellularGrid.currentGrid [seed.a][seed.b] & seed.c) != 0);
			}
		}

		// stepsLeft counts passes, not generations: with step size 5 and showEvery 3, 20
		// generations run before finishStepping pauses.
		if (stepsLeft > 0 && --stepsLeft == 0) {
			finishStepping ();
		}
	}

	public static final void updateStats () {
		updateLabels ();
	}

	/**
	 * Pauses by setting stepping to 1, and updateControlsEnabled then re-enables the controls that
	 * command 7 disabled.
	 */
	public static final void finishStepping () {
		stepsLeft= 0;
		stepping= 1;
		updateControlsEnabled ();
		stepButton.setLabel ("Step");
	}

	public final void stop () {
		// The worker reads the flag on every pass, buffered or not, and is waited for, so a later
		// start() does not find it still running.
		stopFlag= 1;
		try {
			worker.join ();
		} catch (InterruptedException x) {
		}
		Thread.yield();
		// Every component is dropped, since start() builds them all afresh.
		removeAll();
	}

	// show time and statistics
	private static final void updateLabels () {

		generationLabel.setText ("" + CellularGrid.stepCounter);

		// The mask is 15 unless showEvery is 15 or 31, so the timing labels refresh when
		// stepCounter is a multiple of 16, or of 32 for "very few frames".
		if (showEvery < 14) {
			scratch= 15;
		} else {
			scratch = showEvery;
		}
		if ((CellularGrid.stepCounter & scratch) == 0) {

			now = System.currentTimeMillis ();

			// Elapsed time is divided by mask+1: 800 ms since the last refresh over 16 shows "50".
			timeLabel.setText ("" + (now - lastTime) / (scratch + 1));

			lastTime = now;

			// The cast makes this floating-point division, so with total and filled both 0 the
			// label shows NaN.
			proportionLabel.setText ("" + (double) stats.filled / stats.total);

			// Integer division: 3000 bytes shows "2Kb".
			historyLabel.setText ("" + stats.byteLen / 1024 + "Kb");
		}
	}

	// commands queued by the user interface are actioned on the worker thread
	// (on the event thread when unbuffered; toggling buffering hands over mid-run, hence the lock)
	public static synchronized void processCommands () {

		// Commands run in queue order, so the style switch, restart and randomise queued by one
		// checkbox run in that sequence.
		for (int i= 0; i < commandCount; i++) {
			switch (commands[i].kind) {
			case 1:
				paintPoint (commands[i].x, commands[i].y);
				break;
			case 2:
				dragLine (commands[i].x, commands[i].y);
				break;
			case 3:
				lastX = commands[i].x;
				lastY = commands[i].y;
				break;
			case 4:
				clearMarks();
				drawStartPattern();
				CellularGrid.needsRedraw= true;
				break;
			case 5:
				resetPeriodSearch ();
				// Sent from the size list: x is the chosen side, used for both width and height.
				gridWidth= commands[i].x;
				gridHeight= gridWidth;
				applySize ();
				break;
			case 6:
				CellularGrid.clearGrid ();
				CellularGrid.needsRedraw= true;
				break;
			case 7:
				stepping= 0;
				try {
					// A non-numeric field falls back to 1. With 0 or less, stepsLeft is never
					// positive, so advanceFrame never calls finishStepping and generations keep
					// running.
					stepsLeft= Integer.parseInt (stepField.getText());
				} catch (Exception x1) {
					stepsLeft= 1;
				}
				updateControlsEnabled ();
				// Relabelled so the button's next click reaches actionPerformed as "Cancel".
				stepButton.setLabel ("Cancel");
				break;
			case 8:
				// Flips between running (0) and paused (1); updateStepButton enables Step only
				// while paused.
				stepping ^= 1;
				updateStepButton ();
				break;
			case 9:
				stopFlag = 1;
				break;
			case 10:
				CellularGrid.reversed= !CellularGrid.reversed;
				// Reversing flips the direction; stepIncrement is -1 while reversed.
				CellularGrid.stepIncrement= (CellularGrid.reversed ? -1 : 1);
				break;
			case 11:
				CellularGrid.row = CellularGrid.gridWidth;
				while ((CellularGrid.row--) > 0) {
					CellularGrid.col = CellularGrid.gridHeight;
					while ((CellularGrid.col--) > 0) {
						// |= 0xFFFFFFFF sets every bit of every entry, in both layers and the mark
						// bits.
						CellularGrid.currentGrid[CellularGrid.row][CellularGrid.col] |= 0XFFFFFFFF;
					}
				}
				CellularGrid.needsRedraw = true;
				CellularGrid.needsRedraw= true;
				break;
			case 12:
				clearCells();
				CellularGrid.needsRedraw = true;
				break;
			case 14:
				randomiseCells();
				break;
			case 17:
				// Each style case sets renderStyle, restarts the canvas, rebuilds the type and
				// size lists (which also resets patternType), flags a redraw and sets fadeCounter
				// to 1.
				CellularGrid.renderStyle= 1;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw = true;
				CellularGrid.fadeCounter= 1;
				break;
			case 18:
				CellularGrid.renderStyle= 0;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw = true;
				CellularGrid.fadeCounter= 1;
				break;
			case 19:
				CellularGrid.renderStyle= 2;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw = true;
				CellularGrid.fadeCounter= 1;
				break;
			case 20:
				CellularGrid.renderStyle= 3;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw= true;
				CellularGrid.fadeCounter= 1;
				break;
			case 21:
				CellularGrid.renderStyle= 5;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw= true;
				CellularGrid.fadeCounter= 1;
				break;
			case 22:
				CellularGrid.renderStyle= 6;
				GridCanvas.restart ();
				rebuildTypeChoice ();
				rebuildSizeChoice ();
				CellularGrid.needsRedraw= true;
				CellularGrid.fadeCounter= 1;
				break;
			case 23:
				resetPeriodSearch ();
				try {
					// Sizes that do not parse, or are below 1, fall back to 32.
					gridWidth= Integer.parseInt (xField.getText ());
					if (gridWidth < 1) {
						gridWidth= 32;
					}
				} catch (Exception x1) {
					gridWidth= 32;
				}
				try {
					gridHeight= Integer.parseInt (yField.getText ());
					if (gridHeight < 1) {
						gridHeight= 32;
					}
				} catch (Exception x1) {
					gridHeight= 32;
				}
				applySize ();
				break;
			case 24:
				// The first press starts a search on the current grid and relabels the button; a
				// press during a search cancels it.
				if (periodSearching == 0) {
					periodSearching = 1;
					CellRules.findPeriod (CellularGrid.currentGrid, CellularGrid.bitMask);
					findPeriodButton.setLabel ("Finding period");
					break;
				}
				resetPeriodSearch ();
				break;
			case 26:
				CellularGrid.renderStyle = 4;
				GridCanvas.restart();
				rebuildTypeChoice();
				rebuildSizeChoice();
				CellularGrid.needsRedraw= true;
				CellularGrid.fadeCounter = 1;
				break;
			case 27:
				randomiseCells();
				break;
			case 28:
				finishStepping ();
				break;
			case 29:
				// While buffering is off, run() neither advances generations nor processes
				// commands.
				CellularGrid.doubleBuffered = !CellularGrid.doubleBuffered;
				GridCanvas.initGraphics();
				GridCanvas.restart();
				break;
			default:
				break;
			}
		}

		// The whole batch has been used, so the slots are free for the next queueCommand calls.
		commandCount= 0;

		// repeat a pending paint operation
		if (0 != pendingPaint) {
			// Queued after the reset, so it lands in slot 0 and runs on the next pass.
			queueCommand (1, lastX, lastY);
		}
	}

	public static final void resetPeriodSearch () {
		periodSearching = 0;
		findPeriodButton.setLabel ("Find period");
	}

	/**
	 * initSeeds runs after resizeGrid so the new seeds index within the new bounds. The start
	 * pattern is then drawn at the new size.
	 */
	public static final void applySize () {
		GridCanvas.restart ();
		CellularGrid.resizeGrid (gridWidth, gridHeight);
		initSeeds();
		clearMarks();
		drawStartPattern();
		GridCanvas.restart ();
		CellularGrid.needsRedraw= true;
		CellularGrid.fadeCounter= 1;
	}

	// record a command for the worker thread; ignored when the queue is full
	// (synchronized with processCommands, which empties the queue on another thread when buffered)
	public static final synchronized void queueCommand (int commandId, int x, int y) {
		if (commandCount < commands.length) {
			// Slots are overwritten in place; commandCount is raised only after all three fields
			// are written.
			commands [commandCount].kind= commandId;
			commands [commandCount].x= x;
			commands [commandCount].y= y;

			commandCount++;
		}
	}

	/**
	 * Buttons are matched by label text, which AWT returns as the action command when none is set;
	 * reset history and find period are matched by source. Because the step button is relabelled,
	 * it yields command 7 or 28.
	 */
	public final void actionPerformed(ActionEvent e) {

		String action = e.getActionCommand();
		Object source = e.getSource();

		if (action.equals("Restart")) {
			queueCommand (4, 0, 0);
		} else if (action.equals("Randomise")) {
			queueCommand (12, 0, 0);
		} else if (action.equals("Clear")) {
			queueCommand (6, 0, 0);
		} else if (action.equals("Set")) {
			queueCommand (11, 0, 0);
		} else if (source.equals(resetHistoryButton)) {
			queueCommand (25, 0, 0);
		} else if (source.equals(findPeriodButton)) {
			queueCommand (24, 0, 0);
		} else if (action.equals("Step")) {
			queueCommand (7, 0, 0);
		} else if (action.equals("Resize")) {
			queueCommand (23, 0, 0);
		} else if (action.equals("Reset cells")) {
			queueCommand (27, 0, 0);
		} else if (action.equals("Cancel")) {
			queueCommand (28, 0, 0);
		}
	}

	public static void updateStepButton() {
		boolean active = (stepping != 0);
		// Step can be pressed only while paused.
		stepButton.setEnabled (active);
	}

	// enable or disable action buttons
	public static void updateControlsEnabled() {
		// Called only from command 7, which disables these controls for the step run, and from
		// finishStepping, which enables them again once paused.
		boolean active = (stepping != 0);

		pausedCheck.setEnabled (active);
		reverseCheck.setEnabled (active);
		restartButton.setEnabled (active);
		clearButton.setEnabled (active);
		randomiseButton.setEnabled (active);
		setButton.setEnabled (active);
		resetCellsButton.setEnabled (active);
	}

	public final void itemStateChanged (ItemEvent e) {
		lastItem = (String) e.getItem ();

		// findValue returns -99 for a string not in that list. Every list is checked, so one item
		// string can update more than one setting.
		if (clickChoice.findValue (lastItem) != -99) {
			clickMode= clickChoice.findValue (lastItem);
		}

		if (useChoice.findValue (lastItem) != -99) {
			useMode= useChoice.findValue (lastItem);
		}

		if (displayChoice.findValue (lastItem) != -99) {
			CellularGrid.viewMode= displayChoice.findValue (lastItem);
			CellularGrid.needsRedraw= true;
		}

		if (typeChoice.findValue (lastItem) != -99) {
			CellularGrid.patternType= typeChoice.findValue (lastItem);
			// A new type is applied to the grid by queuing a randomise.
			queueCommand (14, 0, 0);
		}

		if (sizeChoice.findValue (lastItem) != -99) {
			scratch= sizeChoice.findValue (lastItem);
			queueCommand (5, scratch, 0);
		}
		if (showChoice.findValue (lastItem) != -99) {
			showEvery= showChoice.findValue(lastItem);
			CellularGrid.needsRedraw= true;
		}
		if (startChoice.findValue (lastItem) != -99) {
			startPattern= startChoice.findValue(lastItem);
			queueCommand(4, 0, 0);
		}
		if (delayChoice.findValue (lastItem) != -99) {
			delayMs= delayChoice.findValue (lastItem);
		}

		if (sampleChoice.findValue (lastItem) != -99) {
			pointsPerGen = sampleChoice.findValue (lastItem);
		}
		if (sampleFromChoice.findValue (lastItem) != -99) {
			seedCount= sampleFromChoice.findValue(lastItem);
			// The seeds are rebuilt here on the event thread, not through the queue.
			initSeeds();
		}

		if (densityChoice.findValue (lastItem) != -99) {
			density= densityChoice.findValue(lastItem);
			queueCommand (13, 0, 0);
		}
		// == compares references to the label literals passed to the Checkbox constructors.
		if (lastItem == "Paused") {
			queueCommand (8, 0, 0);
		}
		if (lastItem == "Test native generator") {
			nativeTest ^= 1;
		}

		if (lastItem == "Reverse") {
			queueCommand (10, 0, 0);
		}
		if (lastItem == "Triumphant") {
			// The style switch is queued first so rebuildTypeChoice settles patternType before the
			// restart and randomise use it.
			queueCommand (26, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Q*Bert") {
			queueCommand (18, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Margolus") {
			queueCommand (17, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Star of David") {
			queueCommand (19, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Wolfram") {
			queueCommand (20, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Tri(3)") {
			queueCommand (21, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem == "Tri(4)") {
			queueCommand (22, 0, 0);
			queueCommand (4, 0, 0);
			queueCommand (14, 0, 0);
		}

		if (lastItem.equals ("Double buffering")) {
			queueCommand (29, 0, 0);
		}
	}

	// paint points along the line between two positions
	private static final void drawLine (int x1, int y1, int x2, int y2) {

		float segStepX;
		float segStepY;
		float curX= x1;
		float curY= y1;
		float steps;

		// spacing of painted points depends on the brush
		switch (useMode) {
		case 1:
			scratch= 4;
			break;
		case 2:
			scratch= 16;
			break;
		case 3:
			scratch= 8;
			break;
		case 4:
			scratch= 12;
			break;
		default:
			scratch = 1;
			break;
		}
		// Spacing is 1 for the pencil, 4 for the brush, 8 for the aerosol, 12 for potato printing
		// and 16 for the toothbrush. A pencil line of length 10 gives segLen 12 and 12 steps of
		// about 0.83, painting x from 0 up to 9 but not 10. A brush line of length 40 gives 42/4 =
		// 10.5, so 10 points spaced about 3.8 apart.
		float segLen= ((int) Math.sqrt ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2))) + 2;
		if (segLen <= scratch) {
			steps= segLen + 2;
		} else {
			steps= segLen / scratch;
		}
		if (steps < 2) {
			steps= 2;
		}
		segStepX= (x2 - x1) / steps;
		segStepY= (y2 - y1) / steps;

		// Paints from (x1, y1) toward (x2, y2) without reaching the end point.
		for (int i= 0; i < (int) steps; i++) {
			paintAt ((int) curX, (int) curY);

			curX += segStepX;
			curY += segStepY;
		}
	}

	// pixel coordinates are halved to get cell indexes
	private static final void paintCell (int x, int y) {

		// paintAt has already checked the bounds, so the modulo leaves in-range indexes unchanged.
		cellX= (x >>> 1) % CellularGrid.gridWidth;
		cellY= (y >>> 1) % CellularGrid.gridHeight;

		switch (CellularGrid.renderStyle) {
		case 1:
			brushMask= 65535;
			break;
		default:
			break;
		}

		// Mode 0 sets the brushMask bits, 1 clears them, 2 zeroes the whole entry, 3 and 4 set or
		// clear the same bits shifted into the upper layer, and 7 flips a random subset.
		switch (clickMode) {
		case 0:
			CellularGrid.currentGrid[cellX][cellY] |= brushMask;
			break;
		case 1:
			CellularGrid.currentGrid[cellX][cellY] &= 0XFFFFFFFF ^ brushMask;
			break;
		case 2:
			CellularGrid.currentGrid[cellX][cellY] = 0;
			break;
		case 3:
			CellularGrid.currentGrid[cellX][cellY] |= brushMask << 16;
			break;
		case 4:
			CellularGrid.currentGrid[cellX][cellY] &= 0XFFFFFFFF ^ (brushMask << 16);
			break;
		case 7:
			CellularGrid.currentGrid[cellX][cellY] ^= random.nextInt() & brushMask;
			break;
		default:
			break;
		}
	}

	public static void dragLine(int x, int y) {

		// Draws from the new position back toward lastX, lastY, which the previous paint already
		// covered.
		drawLine (x, y, lastX, lastY);
		lastX = x;
		lastY = y;

		// needsRedraw is set only while stepping is non-zero.
		if (stepping != 0) {
			CellularGrid.needsRedraw = true;
		}
	}

	public static void paintPoint (int x, int y) {

		paintAt (x, y);
		lastX = x;
		lastY = y;

		if (stepping != 0) {
			CellularGrid.needsRedraw = true;
		}
	}

	// paint with the selected brush
	public static void paintAt (int x, int y) {

		// x >> 1 is the cell index that paintCell uses, so positions off the grid paint nothing.
		// Pencil paints one cell, brush a full circle of radius 8, toothbrush and aerosol sparse
		// octagons of radius 20 and 10, and potato printing a full circle of radius 16.
		if (x >= 0 && y >= 0 && (x >> 1) < CellularGrid.gridWidth && (y >> 1) < CellularGrid.gridHeight) {
			switch (useMode) {
			case 0:
				paintCell (x, y);
				break;
			case 1:
				paintCircle (x, y, 8, 0);
				break;
			case 2:
				paintDiamond (x, y, 20, 31);
				break;
			case 3:
				paintDiamond (x, y, 10, 7);
				break;
			case 4:
				paintCircle (x, y, 16, 0);
				break;
			default:
				break;
			}
		}
	}

	public static void main(String args[]) {
		R2D newApplet = new R2D ();

		// start() reads this flag to resize the window.
		standalone = 1;

		new AppletFrame ("Random2D", newApplet, 760, 640);
	}

	public static void paintDiamond(int centerX, int centerY, int radius, int randomMask) {

		// row and col each run from -radius to radius-1. For radius 10, (-10, -10) has sum -20,
		// beyond -15, and is skipped, while (-10, 0) is kept.
		row = -radius;
		while (row < radius) {
			col = -radius;
			while (col < radius) {
				// When randomMask is one less than a power of two, a point is painted with
				// probability 1 in randomMask+1: 1 in 32 for 31, 1 in 8 for 7. The sum and difference
				// bounds cut the corners off the square, leaving an octagon. Each point is checked
				// against the grid, so parts off the edge are skipped.
				if ((random.nextInt() & randomMask) == 0
						&& row + col > radius * -1.5 && row + col < radius * 1.5
						&& row - col > radius * -1.5 && row - col < radius * 1.5
						&& centerX + row >= 0 && ((centerX + row) >>> 1) < CellularGrid.gridWidth
						&& centerY + col >= 0 && ((centerY + col) >>> 1) < CellularGrid.gridHeight) {
					paintCell (centerX + row, centerY + col);
				}
				col++;
			}
			row++;
		}
	}

	public static void paintCircle(int centerX, int centerY, int radius, int randomMask) {

		// For radius 8, (7, 3) gives 49+9 = 58 < 64 and is painted, while (7, 5) gives 74 and is
		// not.
		row = -radius;
		while (row < radius) {
			col = -radius;
			while (col < radius) {
				// With randomMask 0, every point strictly inside the radius is painted.
				if ((random.nextInt() & randomMask) == 0
						&& row * row + col * col < radius * radius
						&& centerX + row >= 0 && ((centerX + row) >>> 1) < CellularGrid.gridWidth
						&& centerY + col >= 0 && ((centerY + col) >>> 1) < CellularGrid.gridHeight) {
					paintCell (centerX + row, centerY + col);
				}
				col++;
			}
			row++;
		}
	}

	public static void repaintCanvas (String action) {
		canvas.repaint();
	}

	public static void markDirtyAndRepaint() {
		CellularGrid.needsRedraw = true;
		canvas.repaint();
	}

	public static void repaintCanvasAt (int value) {
		canvas.repaint();
	}

	public final String getAppletInfo () {
		return "Membranes - in reversible cellular automata.";
	}

	// write the offscreen image as PNG
	public static synchronized void saveImage(String name) {
		try (FileOutputStream fos = new FileOutputStream(name)) {
			// Unbuffered, the grid is painted to the screen only: draw it into the offscreen image
			// first, keeping the screen's redraw state.
			if (!CellularGrid.doubleBuffered) {
				boolean redraw = CellularGrid.needsRedraw;
				int fade = CellularGrid.fadeCounter;
				CellularGrid.offsetX = 0;
				CellularGrid.offsetY = 0;
				CellularGrid.needsRedraw = true;
				CellularGrid.paintGrid(GridCanvas.offscreenImage.getGraphics());
				CellularGrid.needsRedraw = redraw;
				CellularGrid.fadeCounter = fade;
			}
			// Encodes whatever offscreenImage currently holds.
			new PngEncoder2(GridCanvas.offscreenImage.getSource(), fos, 0).encode();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// write the recorded bytes
	public static synchronized void saveBytes(String name) {
		try (FileOutputStream fos = new FileOutputStream(name)) {
			// DataOutputStream adds no buffering, so each writeByte goes straight to the file.
			DataOutputStream s = new DataOutputStream(fos);

			// Only the first byteLen entries of stats.bytes are written, and the count is printed
			// first.
			byteLength = stats.byteLen;

			System.out.println("LEN:" + byteLength);

			scratch = 0;
			while (scratch < byteLength) {
				s.writeByte(stats.bytes[scratch]);
				scratch++;
			}

			fos.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Runs an applet in its own window with a File menu. The constructor centers the applet, sizes and
 * shows the frame, calls init and start, lays it out again and registers a WindowCloser.
 * actionPerformed matches the menu command: Quit stops the applet and exits the process, while
 * either Save item asks for a path and passes it to R2D.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

//******************************************************************************
//******************************************************************************
//******************************************************************************
public class AppletFrame 
extends Frame 
implements ActionListener {
	
//******************************************************************************
public final void actionPerformed (ActionEvent ev) {
	// With no command set on a menu item, AWT returns its label, so the action here is one of the
	// strings added to the menu in the constructor.
	String action = ev.getActionCommand ();

	// File|Quit
	if (action == "Quit") {
		applet.stop();
		applet = null;
		System.exit(0);
		}
	// File|Save image as
	if (action == "Save image as...")
		{FileDialog fd = new FileDialog (this, "Save Image as", FileDialog.SAVE);
		// The FileDialog is modal, so getFile is read only after the user closes the dialog.
		fd.show();
		String filename = fd.getFile();
		// getFile returns null when the dialog is cancelled
		if (filename != null && filename.length() > 0) R2D.saveImage (new File (fd.getDirectory(), filename).getPath());
		}
	// File|Save data as
	if (action == "Save data as...")
		{FileDialog fd = new FileDialog (this, "Save Data as", FileDialog.SAVE);
		fd.show();
		String filename = fd.getFile();
		if (filename != null && filename.length() > 0) R2D.saveBytes (new File (fd.getDirectory(), filename).getPath());
		}
	} //actionPerformed

//******************************************************************************
public Applet applet;
//******************************************************************************
public AppletFrame (String appletName, Applet applet, int width, int height) {
	super (appletName);
	this.applet = applet;

	// create menu
	MenuBar menubar = new MenuBar();
	Menu menu = new Menu ("File", true);
	menubar.add(menu);
	menu.add("Save image as...");
	menu.add("Save data as...");
	menu.add("Quit");
	setMenuBar(menubar);
	menu.addActionListener(this);

	add ("Center", this.applet);
	setSize (new Dimension (width, height));
	// The frame is shown before init and start run, so the applet is already inside a visible
	// window when it starts.
	show();
	this.applet.init ();
	this.applet.start ();
	// start resizes the applet; the frame lays it out again at the frame's size.
	validate ();
	this.addWindowListener (new WindowCloser (this));
	} //constructor
	
//******************************************************************************
} //AppletFrame

/*
 * Turns the frame's window-closing event into an ActionEvent with command "Quit" and the frame as
 * source, then hands it to the frame's own actionPerformed, so closing the window carries no
 * shutdown steps of its own and runs whatever that command does.
 */
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//******************************************************************************
//******************************************************************************
//******************************************************************************
// Closing the window does what File|Quit does.
public class WindowCloser extends WindowAdapter {
	public AppletFrame frame;

	//******************************************************************************
	public WindowCloser (AppletFrame frame) {
		this.frame = frame;
		}

	//******************************************************************************
	public void windowClosing (WindowEvent ev) {
		frame.actionPerformed (new ActionEvent (frame, ActionEvent.ACTION_PERFORMED, "Quit"));
		}
	} //WindowCloser

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Arrays;
import org.junit.Test;

// Closing the window goes through File|Quit: the applet and its worker are stopped, then the
// process exits with 0.
// The exit is caught here, so the test JVM stays.
public class QuitTest {
	@Test
	public void closingTheWindowStopsTheAppletAndExits() throws Exception {
		R2D.main(new String[0]);
		AppletFrame frame = (AppletFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof AppletFrame).findFirst().get();
		R2D applet = (R2D) frame.applet;
		int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertEquals("the applet was stopped", 0, applet.getComponentCount());
		assertFalse("its worker ended", R2D.worker.isAlive());
	}
}

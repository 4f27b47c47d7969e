/*
 * Prints each message on its own line to the replaceable output stream, System.out unless changed.
 */
import java.io.PrintStream;

public class Log
{
	public final static boolean loggingEnabled = true;
	public static PrintStream output = System.out;
	
	public static void log(final String message) {
		if (loggingEnabled) {
			print(output, message);
		}
	}

	public static void print(final PrintStream stream, final String message) {
		stream.println(message);
	}
}

/*
 * Renders an exception's full stack trace, as printStackTrace prints it, into a String for
 * logging.
 */
package org.fenvedor.library.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into loggable text.
 */
public class CrashHandler {

	public static String getExceptionString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}

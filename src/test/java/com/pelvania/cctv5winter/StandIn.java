package com.pelvania.cctv5winter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server of stubs/server once for the JVM, unless one already answers on its
 * port, and stops it when the JVM ends; drives the main looper while the app's requests run.
 */
public final class StandIn {

	public static final int PORT = 8310;
	/** The server's log, where it prints the SMS codes it issues. */
	public static final File LOG = new File(System.getProperty("java.io.tmpdir"), "stand-in-server.log");
	private static final java.util.Random RANDOM = new java.util.Random();
	private static Process sServer;

	private StandIn() {
	}

	public static synchronized void server() {
		// The server also counts as started if another process already answers on the port.
		if (sServer != null || answers()) {
			return;
		}
		// The server.dir system property overrides the script directory.
		String dir = System.getProperty("server.dir", "stubs/server");
		try {
			ProcessBuilder pb = new ProcessBuilder("python3", new File(dir, "server.py").getPath(), "--port", "" + PORT);
			pb.redirectErrorStream(true);
			// The log file is truncated on each start; smsCode reads its codes from here.
			pb.redirectOutput(LOG);
			sServer = pb.start();
			// The hook stops the server even when no test calls stopServer.
			Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
			// Polls up to 100 × 100 ms, about 10 s, for the port to open.
			for (int i = 0; i < 100 && !answers(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		if (!answers()) {
			throw new IllegalStateException("stand-in server did not start");
		}
	}

	/** The server's JSON answer to the query, e.g. "cmd=getepg&date=2026-12-12". */
	public static org.json.JSONObject api(String query) {
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + PORT + "/api?" + query).openStream()) {
			return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A new user registered through regcode and signup with a mobile of its own: {mobile, pwd, userid}. */
	public static String[] newUser(String pwd) {
		while (true) {
			// Produces an 11-digit number, e.g. 1234 gives "13900001234". Any answer other than
			// 200 draws a new number, without limit.
			String mobile = String.format("139%08d", RANDOM.nextInt(100000000));
			if (api("cmd=regcode&mobile=" + mobile).optInt("code") == 200) {
				org.json.JSONObject u = api("cmd=signup&mobile=" + mobile + "&code=" + smsCode(mobile) + "&pwd=" + pwd);
				return new String[] {mobile, pwd, u.optString("userid")};
			}
		}
	}

	/** The last SMS code the server logged for the mobile. */
	public static String smsCode(String mobile) {
		try {
			String log = new String(java.nio.file.Files.readAllBytes(LOG.toPath()), "UTF-8");
			// The last match wins; the result is null when the mobile has no logged code.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("SMS code for " + mobile + ": (\\d{6})").matcher(log);
			String code = null;
			while (m.find()) {
				code = m.group(1);
			}
			return code;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static synchronized void stopServer() {
		if (sServer != null) {
			sServer.destroy();
			try {
				// Waiting for exit lets a later server() start a fresh process; an interrupt still
				// clears the field.
				sServer.waitFor();
			} catch (InterruptedException e) {
			}
			sServer = null;
		}
	}

	private static boolean answers() {
		// Any failure to connect counts as no server.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs posted work and request replies until the condition holds, or fails after 30 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each round first runs what the main looper has pending, so replies posted by request
			// threads are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so the condition is tested once more at
			// the end.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 30 s");
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

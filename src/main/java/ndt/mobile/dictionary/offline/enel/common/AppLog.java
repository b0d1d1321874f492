/*
 * Gates Android logging by one shared threshold that loadConfig reads from the log_level key of
 * the Log.properties asset. Each logging method prints only when the threshold is at or below its
 * own priority. Until loadConfig succeeds, the threshold stays at ASSERT, so debug, info and error
 * print nothing.
 */
package ndt.mobile.dictionary.offline.enel.common;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class AppLog {

	private static int logLevel = Log.ASSERT;
	public static void loadConfig() {
		try {
			Properties configProps = new Properties();
			try (InputStream configStream = AssetReaderFactory.create().open("Log.properties")) {
				configProps.load(configStream);
			}
			String logLevelStr = configProps.getProperty("log_level");
			// A missing key gives null, so parseInt throws and the catch restores ASSERT. For
			// example, log_level=4 (INFO) lets info and error through but not debug, and 9 is out
			// of range and falls back to ASSERT.
			logLevel = Integer.parseInt(logLevelStr);
			if (logLevel < Log.VERBOSE || logLevel > Log.ASSERT) {
				logLevel = Log.ASSERT;
			}
		} catch (Exception e) {
			logLevel = Log.ASSERT;
		}
	}

	public static void debug(String context, String message) {
		if (logLevel <= Log.DEBUG) {
			Log.d(context, message);
		}
	}
	
	public static void info(String context, String message) {
		if (logLevel <= Log.INFO) {
			Log.i(context, message);
		}
	}

	public static void errorWithCause(String context, String message,
			Throwable cause) {
		if (logLevel <= Log.ERROR) {
			Log.e(context, message, cause);
		}
	}

	public static void error(String context, String message) {
		if (logLevel <= Log.ERROR) {
			Log.e(context, message);
		}
	}

}

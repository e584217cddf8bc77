package com.edm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers shared by the services: the run's log file name and the settings in config.properties.
 */
public class CommonFunction {

	// *****Method to Naming the Log File of one Run*****//

	public static String getLogFile(Integer serviceNo, Integer taskId, Integer attemptNo, Integer stepNo) {
		// For example getLogFile(7004, 7001, 1, 0) gives "7004_7001_1_0.log". A null part is
		// written as "null".
		return serviceNo + "_" + taskId + "_" + attemptNo + "_" + stepNo + ".log";
	}

	static Properties settings() throws IOException {
		Properties settings = new Properties();
		// The file is read again on every call. A missing resource gives a null stream, and load
		// then throws.
		try (InputStream in = CommonFunction.class.getResourceAsStream("/config.properties")) {
			settings.load(in);
		}
		return settings;
	}

}
